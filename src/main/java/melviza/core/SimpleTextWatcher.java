/*
 * Gives Android's TextWatcher empty callbacks; onTextChanged is final, so every subclass leaves it
 * a no-op.
 */
package melviza.core;

import android.text.Editable;
import android.text.TextWatcher;

public class SimpleTextWatcher implements TextWatcher {
    // No-op TextWatcher; subclasses override beforeTextChanged or afterTextChanged.
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void afterTextChanged(Editable e) {}
}
