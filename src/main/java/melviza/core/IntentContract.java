/*
 * Activity-result contract whose input is already an Intent. createIntent returns that Intent
 * unchanged, and parseResult wraps the result code and returned intent in a ContractResult.
 */
package melviza.core;

import android.content.Context;
import android.content.Intent;

public final class IntentContract extends ContractBase {

    static {
        new Companion(0);
    }

    @Override
    public final Intent createIntent(Context context, Object input) {
        // The input must be an Intent, or this cast throws ClassCastException.
        Intent intent = (Intent) input;
        return intent;
    }

    @Override
    public final Object parseResult(int resultCode, Intent intent) {
        return new ContractResult(resultCode, intent);
    }

    public static final class Companion {
        public Companion(int i) {
            this();
        }

        private Companion() {
        }
    }
}
