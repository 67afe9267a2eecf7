/*
 * Ties one registry key to a lifecycle. The key's callback is installed only while the owner is
 * started, so results dispatched while it is stopped are kept in the registry's saved results and
 * handed over at the next start. Destruction unregisters the key. The observer reads and writes
 * the registry's shared maps directly rather than through its methods.
 */
package activityresult;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.HashMap;

public final class ActivityResultLifecycleObserver implements LifecycleEventObserver {
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;
    public final String key;
    public final ActivityResultRegistry registry;

    public ActivityResultLifecycleObserver(ActivityResultRegistry activityResultRegistry, String key, ActivityResultCallback activityResultCallback, ActivityResultContract activityResultContract) {
        this.registry = activityResultRegistry;
        this.key = key;
        this.callback = activityResultCallback;
        this.contract = activityResultContract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        ActivityResultRegistry activityResultRegistry = this.registry;
        Bundle bundle = activityResultRegistry.savedResults;
        HashMap callbacks = activityResultRegistry.callbacks;
        HashMap pendingResults = activityResultRegistry.pendingResults;
        // On start, results kept while stopped are delivered in order: an already parsed pending
        // result first, then a saved raw one parsed through the contract. Each is removed before
        // delivery, so it is delivered only once.
        if (Lifecycle.Event.ON_START.equals(event)) {
            callbacks.put(key, new RegistrationEntry(this.contract, this.callback));
            if (pendingResults.containsKey(key)) {
                Object result = pendingResults.get(key);
                pendingResults.remove(key);
                this.callback.onActivityResult(result);
            }
            ActivityResult parcelable = (ActivityResult) bundle.getParcelable(key);
            if (parcelable != null) {
                bundle.remove(key);
                this.callback.onActivityResult(this.contract.parseResult(parcelable.resultCode, parcelable.data));
            }
        } else if (Lifecycle.Event.ON_STOP.equals(event)) {
            // With the callback removed, dispatchResult stores later results in savedResults
            // instead of delivering them.
            callbacks.remove(key);
        } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
            this.registry.unregister(key);
        }
    }
}
