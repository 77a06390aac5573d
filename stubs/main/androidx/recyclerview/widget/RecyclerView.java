// Stand-in for androidx RecyclerView, with only the obfuscated member a merged fragment
// (melviza.core.ObjectWrapper) uses; the real package lacks this name.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    public RecyclerView(Context context) {
        super(context);
    }

    /** The holder a child view carries, kept here as the view's tag. */
    public static Object I(View child) {
        return child.getTag();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child is placed at the origin, unlike the real RecyclerView, whose LayoutManager
        // places the children.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
