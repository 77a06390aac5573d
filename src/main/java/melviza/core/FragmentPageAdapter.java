/*
 * Passes both constructor arguments unchanged to FragmentPageBase.
 */
package melviza.core;

public final class FragmentPageAdapter extends FragmentPageBase {
    public FragmentPageAdapter(androidx.fragment.app.p pVar, String str) {
        super(pVar, str);
    }
}
