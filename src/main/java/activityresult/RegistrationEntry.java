package activityresult;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

/** The callback of a key and the contract that parses its results. */
public final class RegistrationEntry {
    public final ActivityResultContract contract;
    public final ActivityResultCallback callback;

    public RegistrationEntry(ActivityResultContract contract, ActivityResultCallback callback) {
        this.contract = contract;
        this.callback = callback;
    }
}
