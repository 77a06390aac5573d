package melviza.core;

import androidx.activity.result.contract.ActivityResultContract;

/** An activity result contract. */
public abstract class ContractBase extends ActivityResultContract {
}
