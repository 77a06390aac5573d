/*
 * Gives a LocaleList value equality: wrappers of equal lists compare equal and hash the same, so
 * they can serve as map or set keys.
 */
package melviza.core;

import android.os.LocaleList;

/** Wraps a LocaleList; equal when the lists are. */
public final class LocaleListWrapper {
    public final LocaleList locales;

    public LocaleListWrapper(LocaleList locales) {
        this.locales = locales;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LocaleListWrapper && this.locales.equals(((LocaleListWrapper) obj).locales);
    }

    @Override
    public int hashCode() {
        return this.locales.hashCode();
    }
}
