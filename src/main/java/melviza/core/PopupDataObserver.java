/*
 * Keeps a popup in step with its adapter's data. A data change re-shows the popup only if it is
 * already showing, and invalidation dismisses it.
 */
package melviza.core;

import android.database.DataSetObserver;

public final class PopupDataObserver extends DataSetObserver {
    public final PopupController pager;

    public PopupDataObserver(PopupController popupController) {
        super();
        this.pager = popupController;
    }


    @Override
    public void onChanged() {
        PopupController controller = this.pager;

        if (controller.popupWindow.isShowing()) {
            controller.show();
        }
    }

    @Override
    public void onInvalidated() {
        this.pager.dismiss();
    }
}
