package melviza.core;

import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;
import java.util.List;

/** Hands a list of strings to libbox. */
public final class StringListIterator implements StringIterator {
    public final Iterator<String> it;

    public StringListIterator(List<String> list) {
        this.it = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public String next() {
        return it.next();
    }
}
