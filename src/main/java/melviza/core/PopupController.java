package melviza.core;

import android.widget.PopupWindow;

/** Shows and dismisses a popup window. */
public abstract class PopupController {
    /**
     * Not set here; it is null until assigned.
     */
    public PopupWindow popupWindow;

    public abstract void show();

    public abstract void dismiss();
}
