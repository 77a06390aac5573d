/*
 * Immutable holder for an Android LocaleList, built from a comma-separated string of language
 * tags. Equality, hash code and text all come from the wrapped list.
 */
package melviza.core;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListHolder {

    public static final LocaleListHolder EMPTY = new LocaleListHolder(new LocaleListWrapper(new LocaleList(new Locale[0])));

    public final LocaleListWrapper list;

    public LocaleListHolder(LocaleListWrapper localeListWrapper) {
        this.list = localeListWrapper;
    }

    /**
     * Null or empty input returns the shared EMPTY holder. Otherwise each comma-separated piece
     * becomes a Locale through forLanguageTag. The -1 limit keeps trailing empty pieces, so
     * "en,fr," gives three locales, the last one built from an empty tag.
     */
    public static LocaleListHolder parse(String str) {
        if (str != null && !str.isEmpty()) {
            String[] tags = str.split(",", -1);
            int length = tags.length;
            Locale[] parsedLocales = new Locale[length];
            for (int i = 0; i < length; i++) {
                String tag = tags[i];
                parsedLocales[i] = Locale.forLanguageTag(tag);
            }
            return new LocaleListHolder(new LocaleListWrapper(new LocaleList(parsedLocales)));
        }
        return EMPTY;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LocaleListHolder) {
            LocaleListWrapper other = ((LocaleListHolder) obj).list;
            if (this.list.equals(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.list.locales.hashCode();
    }

    @Override
    public String toString() {
        return this.list.locales.toString();
    }
}
