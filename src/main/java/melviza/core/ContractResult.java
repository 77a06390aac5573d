package melviza.core;

import android.content.Intent;

/** An activity's result code and data. */
public final class ContractResult {
    public final int resultCode;

    public final Intent data;

    public ContractResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        // Both values are stored as given. data may be null.
        this.data = data;
    }
}
