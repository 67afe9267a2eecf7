/*
 * Maps string keys to random request codes, starts requests through a subclass's startLaunch, and
 * routes each incoming result back to the callback registered for its key. A result that cannot be
 * delivered when it arrives is kept as a raw ActivityResult in savedResults. It is handed over
 * when the key is next registered or, for lifecycle-bound keys, when the owner next starts.
 * pendingResults holds already parsed results and is handled the same way. unregister clears a key
 * from every map and detaches its lifecycle observers.
 */
package activityresult;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import kotlin.random.Random;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class ActivityResultRegistry {

    /** Request code → key. */
    public final HashMap keysByCode = new HashMap();

    /** Key → request code. */
    public final HashMap codesByKey = new HashMap();

    /** Key → the lifecycle it is bound to and its observers. */
    public final HashMap lifecycleBindings = new HashMap();

    /** Keys launched and still waiting for their result. */
    public ArrayList pendingKeys = new ArrayList();

    /** Key → callback and contract. */
    public final transient HashMap callbacks = new HashMap();

    /** Key → parsed result not yet delivered. */
    public final HashMap pendingResults = new HashMap();

    /** Key → raw ActivityResult not yet delivered. */
    public final Bundle savedResults = new Bundle();
    public abstract void startLaunch(int requestCode, ActivityResultContract activityResultContract, Object input);

    /**
     * Returns false only when no key owns requestCode. For any known code it returns true, whether
     * the result was delivered now or stored.
     */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent intent) {
        String key = (String) this.keysByCode.get(requestCode);
        if (key == null) {
            return false;
        }
        RegistrationEntry registrationEntry = (RegistrationEntry) this.callbacks.get(key);
        if (registrationEntry != null) {
            ActivityResultCallback activityResultCallback = registrationEntry.callback;
            // Delivers at once only when a callback is installed and the key is in pendingKeys.
            // The key then leaves pendingKeys, so a second result for the same code is stored
            // instead of delivered.
            if (activityResultCallback != null && this.pendingKeys.contains(key)) {
                activityResultCallback.onActivityResult(registrationEntry.contract.parseResult(resultCode, intent));
                this.pendingKeys.remove(key);
                return true;
            }
        }
        // The stored raw result replaces any parsed pending one, so this path leaves at most one
        // undelivered result per key.
        this.pendingResults.remove(key);
        this.savedResults.putParcelable(key, new ActivityResult(intent, resultCode));
        return true;
    }

    /**
     * The callback stays installed until unregister, with no lifecycle. Any pending and saved
     * results for the key are delivered synchronously inside this call, before the launcher is
     * returned.
     */
    public final ActivityResultLauncher register(String key, ActivityResultContract activityResultContract, ActivityResultCallback activityResultCallback) {
        registerKey(key);
        HashMap callbacks = this.callbacks;
        callbacks.put(key, new RegistrationEntry(activityResultContract, activityResultCallback));
        HashMap pendingResults = this.pendingResults;
        if (pendingResults.containsKey(key)) {
            Object result = pendingResults.get(key);
            pendingResults.remove(key);
            activityResultCallback.onActivityResult(result);
        }
        Bundle bundle = this.savedResults;
        ActivityResult activityResult = (ActivityResult) bundle.getParcelable(key);
        if (activityResult != null) {
            bundle.remove(key);
            activityResultCallback.onActivityResult(activityResultContract.parseResult(activityResult.resultCode, activityResult.data));
        }
        return new ActivityResultLauncher(this, key, activityResultContract, 1);
    }

    /**
     * Registers a key whose callback is live only while owner is started: results that arrive
     * while it is stopped wait for its next start, and its destruction unregisters the key.
     */
    public final ActivityResultLauncher register(String key, LifecycleOwner owner, ActivityResultContract activityResultContract, ActivityResultCallback activityResultCallback) {
        Lifecycle lifecycle = owner.getLifecycle();
        // Refuses owners that are already STARTED or RESUMED. Here the callback is installed only
        // by the observer, when it sees ON_START.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException("LifecycleOwner " + owner + " is attempting to register while current state is " + lifecycle.getCurrentState() + ". LifecycleOwners must call register before they are STARTED.");
        }
        registerKey(key);
        // A key registered again adds its new observer to the binding already stored for that key
        // instead of replacing it.
        LifecycleBinding lifecycleBinding = (LifecycleBinding) this.lifecycleBindings.get(key);
        if (lifecycleBinding == null) {
            lifecycleBinding = new LifecycleBinding(lifecycle);
        }
        lifecycleBinding.addObserver(new ActivityResultLifecycleObserver(this, key, activityResultCallback, activityResultContract));
        this.lifecycleBindings.put(key, lifecycleBinding);
        return new ActivityResultLauncher(this, key, activityResultContract, 0);
    }

    /**
     * Assigns a request code only once per key; calling again for a key that already has one keeps
     * the old code. keysByCode and codesByKey are updated together, so each stays the inverse of
     * the other.
     */
    public final void registerKey(String key) {
        HashMap codesByKey = this.codesByKey;
        if (codesByKey.get(key) == null) {
            // Request codes are random values from 65536 up, drawn until one is not in use.
            // nextInt(2147418112) yields 0 to 2147418111, so codes span 65536 to 2147483647
            // (2147418111 + 65536 = Integer.MAX_VALUE) with no overflow.
            int nextInt = Random.Default.nextInt(2147418112);
            while (true) {
                int requestCode = nextInt + 65536;
                HashMap keysByCode = this.keysByCode;
                if (!keysByCode.containsKey(Integer.valueOf(requestCode))) {
                    keysByCode.put(Integer.valueOf(requestCode), key);
                    codesByKey.put(key, Integer.valueOf(requestCode));
                    return;
                }
                nextInt = Random.Default.nextInt(2147418112);
            }
        }
    }

    public final void unregister(String key) {
        if (!this.pendingKeys.contains(key)) {
            // A key still waiting for its result keeps its request code, so dispatchResult can
            // still find the key when that result arrives.
            Integer requestCode = (Integer) this.codesByKey.remove(key);
            if (requestCode != null) {
                this.keysByCode.remove(requestCode);
            }
        }
        this.callbacks.remove(key);
        HashMap pendingResults = this.pendingResults;
        if (pendingResults.containsKey(key)) {
            // Undelivered results are dropped with a warning rather than kept for a later
            // registration.
            StringBuilder message = new StringBuilder("Dropping pending result for request ").append(key).append(": ");
            message.append(pendingResults.get(key));
            Log.w("ActivityResultRegistry", message.toString());
            pendingResults.remove(key);
        }
        Bundle bundle = this.savedResults;
        if (bundle.containsKey(key)) {
            StringBuilder message = new StringBuilder("Dropping pending result for request ").append(key).append(": ");
            message.append((Object) bundle.getParcelable(key));
            Log.w("ActivityResultRegistry", message.toString());
            bundle.remove(key);
        }
        HashMap lifecycleBindings = this.lifecycleBindings;
        LifecycleBinding lifecycleBinding = (LifecycleBinding) lifecycleBindings.get(key);
        if (lifecycleBinding != null) {
            // Every observer is detached from the lifecycle before the binding is discarded, so
            // later lifecycle events no longer reach this key's observers.
            ArrayList observers = lifecycleBinding.observers;
            Iterator it = observers.iterator();
            while (it.hasNext()) {
                lifecycleBinding.lifecycle.removeObserver((LifecycleEventObserver) it.next());
            }
            observers.clear();
            lifecycleBindings.remove(key);
        }
    }
}
