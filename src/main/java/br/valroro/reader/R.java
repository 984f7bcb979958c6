package br.valroro.reader;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_Valroro = 2131361797;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131492864;

    private xml() {}
  }
}
