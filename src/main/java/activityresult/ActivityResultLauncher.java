/*
 * Starts an activity-result request for one registered key. launch looks up the request code the
 * registry holds for the key, records the key as pending, then passes code, contract and input to
 * the registry's startLaunch. The pending mark is added before startLaunch runs and is withdrawn
 * if startLaunch throws, so a failed start leaves no key waiting for a result. A key with no code
 * in the registry makes launch throw IllegalStateException.
 */
package activityresult;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.HashMap;

/** The launcher that {@link ActivityResultRegistry#register} returns. */
public final class ActivityResultLauncher {
    /**
     * register passes 1, or 0 when bound to a lifecycle; both kinds run the same launch logic.
     */
    public final int kind;
    public final ActivityResultRegistry registry;
    public final String key;
    public final ActivityResultContract contract;

    public ActivityResultLauncher(
            ActivityResultRegistry registry,
            String key,
            ActivityResultContract contract,
            int kind) {
        this.kind = kind;
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }

    public final void launch(Object input) {
        switch (kind) {
            case 0: {
                ActivityResultRegistry registry = this.registry;
                HashMap map = registry.codesByKey;
                ActivityResultContract contract = this.contract;
                String key = this.key;
                // A null here means codesByKey holds no request code for this key, which is the
                // unregistered case thrown below.
                Integer num = (Integer) map.get(key);
                if (num != null) {
                    registry.pendingKeys.add(key);
                    try {
                        registry.startLaunch(num.intValue(), contract, input);
                        // After a successful start, break leaves the switch, so control does not
                        // fall through into the default branch and launch a second time.
                        break;
                    } catch (Exception e) {
                        // Undo the pending mark so a start that failed does not leave the key
                        // waiting for a result; the exception still reaches the caller.
                        registry.pendingKeys.remove(key);
                        throw e;
                    }
                } else {
                    throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
                }
            }
            default: {
                ActivityResultRegistry registry = this.registry;
                HashMap map = registry.codesByKey;
                ActivityResultContract contract = this.contract;
                String key = this.key;
                Integer num = (Integer) map.get(key);
                if (num != null) {
                    registry.pendingKeys.add(key);
                    try {
                        registry.startLaunch(num.intValue(), contract, input);
                        break;
                    } catch (Exception e) {
                        registry.pendingKeys.remove(key);
                        throw e;
                    }
                } else {
                    throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
                }
            }
        }
    }
}
