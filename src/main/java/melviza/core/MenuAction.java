package melviza.core;

import android.view.MenuItem;

/** Wraps the menu items handed to a click listener. */
public interface MenuAction {
    /**
     * The returned item is the one the listener sees, which need not be the given one.
     */
    MenuItem wrapMenuItem(MenuItem item);
}
