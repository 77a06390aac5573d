/*
 * Wraps a KeyListener so that backspace and forward delete are handled first by KeyUtil. Key-down
 * for either delete key goes to KeyUtil.handleDeleteKey. If that consumes the key, meta state is
 * adjusted and the delegate is skipped; otherwise the delegate gets the event. Key-up, other keys,
 * input type and meta clearing pass straight to the delegate.
 */
package melviza.core;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

public final class DeleteKeyListener implements KeyListener {

    public final KeyListener delegate;
    public final KeyDownHelper keyDownHelper = new KeyDownHelper();

    public DeleteKeyListener(KeyListener keyListener) {
        this.delegate = keyListener;
    }

    @Override
    public int getInputType() {
        return this.delegate.getInputType();
    }

    @Override
    public boolean onKeyDown(View view, Editable editable, int i, KeyEvent keyEvent) {
        boolean z = true;
        // The final flag to the helper is true only for forward delete.
        if (i != KeyEvent.KEYCODE_DEL) {
            if (i != KeyEvent.KEYCODE_FORWARD_DEL) {
                z = false;
            } else {
                z = KeyUtil.handleDeleteKey(editable, keyEvent, true);
            }
        } else {
            z = KeyUtil.handleDeleteKey(editable, keyEvent, false);
        }
        if (z) {
            // Releases one-shot meta states, such as a pressed shift, just as a normal consumed
            // keypress would.
            MetaKeyKeyListener.adjustMetaAfterKeypress(editable);
        }
        // Because || short-circuits, the delegate sees the key-down only when the delete handling
        // did not consume it.
        if (z || this.delegate.onKeyDown(view, editable, i, keyEvent)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(View view, Editable editable, int i, KeyEvent keyEvent) {
        return this.delegate.onKeyUp(view, editable, i, keyEvent);
    }

    @Override
    public boolean onKeyOther(View view, Editable editable, KeyEvent keyEvent) {
        return this.delegate.onKeyOther(view, editable, keyEvent);
    }

    @Override
    public void clearMetaKeyState(View view, Editable editable, int i) {
        this.delegate.clearMetaKeyState(view, editable, i);
    }
}
