/*
 * Open subclass of the androidx fragment class y that adds no members.
 */
package melviza.core;

public class FragmentHost extends androidx.fragment.app.y {
}
