package melviza.core;

import android.text.Editable;
import android.text.Selection;
import android.text.style.ReplacementSpan;
import android.view.KeyEvent;

/** Deletes a replacement span (an emoji drawn as one glyph) as a whole. */
public final class KeyUtil {
    /**
     * With the cursor (no selection) at the end of a span, or at its start for forward delete, the
     * whole span is deleted and true returned; otherwise nothing is done.
     */
    public static boolean handleDeleteKey(Editable text, KeyEvent event, boolean forward) {
        int start = Selection.getSelectionStart(text);
        // A negative start means no cursor; with a range selected, nothing is done.
        if (start < 0 || start != Selection.getSelectionEnd(text)) {
            return false;
        }
        for (ReplacementSpan span : text.getSpans(start, start, ReplacementSpan.class)) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            // Backward delete needs the span to end at the cursor, forward delete needs it to
            // start there; a cursor strictly inside a span matches neither.
            if (forward ? spanStart == start : spanEnd == start) {
                text.delete(spanStart, spanEnd);
                // Only the first matching span is deleted.
                return true;
            }
        }
        return false;
    }
}
