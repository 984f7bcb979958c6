/*
 * Hides the selection action menu of a WebView by wrapping any callback passed to startActionMode.
 * The wrapper runs the original callback first, then clears whatever menu it built, and passes
 * clicks and teardown through unchanged.
 */
package br.valroro.reader

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView

class ReaderWebView(activity: MainActivity) : WebView(activity) {
    override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        // A null callback has nothing to wrap, so it goes straight to the superclass.
        val source = callback ?: return super.startActionMode(callback, type)
        // Wraps the callback so the action mode is shown without any menu items.
        return super.startActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                val created = source.onCreateActionMode(mode, menu)
                // Clearing only after the source has filled the menu keeps the source's return
                // value deciding whether the mode starts at all.
                menu?.clear()
                return created
            }
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                source.onPrepareActionMode(mode, menu)
                menu?.clear()
                // Returns true even if the source reported no change, so the cleared menu is
                // always refreshed.
                return true
            }
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = source.onActionItemClicked(mode, item)
            override fun onDestroyActionMode(mode: ActionMode?) = source.onDestroyActionMode(mode)
        }, type)
    }
}
