// Stand-in for an obfuscated AndroidX fragment class that a merged fragment
// (melviza.core.FragmentPageBase) takes; the real package lacks this name. No members are used.
package androidx.fragment.app;

public class p {
}
