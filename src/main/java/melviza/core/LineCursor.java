package melviza.core;

import java.util.Iterator;

/** The lines still to read. */
public interface LineCursor extends Iterator {
}
