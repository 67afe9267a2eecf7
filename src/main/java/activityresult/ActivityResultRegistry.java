package activityresult;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import random.RandomHolder;
import random.RandomProvider;
import text.StringBuilderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class ActivityResultRegistry {

    /** 请求码 → key。 */
    public final HashMap keysByCode = new HashMap();

    /** key → 请求码。 */
    public final HashMap codesByKey = new HashMap();

    /** key → 绑定的生命周期及其观察者。 */
    public final HashMap lifecycleBindings = new HashMap();

    /** 已发起、尚未收到结果的 key。 */
    public ArrayList pendingKeys = new ArrayList();

    /** key → 回调与 contract。 */
    public final transient HashMap callbacks = new HashMap();

    /** key → 尚未分发的已解析结果。 */
    public final HashMap pendingResults = new HashMap();

    /** key → 尚未分发的原始 ActivityResult。 */
    public final Bundle savedResults = new Bundle();
    /**
     * Starts the request for requestCode. The result must later be passed to dispatchResult with
     * the same code.
     */
    public abstract void startLaunch(int requestCode, ActivityResultContract activityResultContract, Object input);

    /**
     * Returns false only for a request code this registry did not issue. Otherwise the result goes
     * straight to a live callback whose key is pending, or is stored for later delivery.
     */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent intent) {
        String str = (String) this.keysByCode.get(requestCode);
        if (str == null) {
            return false;
        }
        RegistrationEntry registrationEntry = (RegistrationEntry) this.callbacks.get(str);
        if (registrationEntry != null) {
            ActivityResultCallback activityResultCallback = registrationEntry.callback;
            if (activityResultCallback != null && this.pendingKeys.contains(str)) {
                activityResultCallback.onActivityResult(registrationEntry.contract.parseResult(resultCode, intent));
                this.pendingKeys.remove(str);
                return true;
            }
        }
        // A newer raw result replaces any undelivered parsed one. It is delivered on the next
        // ON_START or register for this key.
        this.pendingResults.remove(str);
        this.savedResults.putParcelable(str, new ActivityResult(intent, resultCode));
        return true;
    }

    public final ActivityResultLauncher2 register(String str, ActivityResultContract activityResultContract, ActivityResultCallback activityResultCallback) {
        // Keeps the key's existing request code if it already has one.
        registerKey(str);
        HashMap callbacks = this.callbacks;
        callbacks.put(str, new RegistrationEntry(activityResultContract, activityResultCallback));
        HashMap pendingResults = this.pendingResults;
        // A result stored earlier under this key is delivered right away to the new callback.
        if (pendingResults.containsKey(str)) {
            Object obj = pendingResults.get(str);
            pendingResults.remove(str);
            activityResultCallback.onActivityResult(obj);
        }
        Bundle bundle = this.savedResults;
        ActivityResult activityResult = (ActivityResult) bundle.getParcelable(str);
        if (activityResult != null) {
            bundle.remove(str);
            activityResultCallback.onActivityResult(activityResultContract.parseResult(activityResult.resultCode, activityResult.data));
        }
        return new ActivityResultLauncher2(this, str, activityResultContract, 1);
    }

    /**
     * Registers a key whose callback is live only while owner is started: results that arrive
     * while it is stopped wait for its next start, and its destruction unregisters the key.
     */
    public final ActivityResultLauncher2 register(String str, LifecycleOwner owner, ActivityResultContract activityResultContract, ActivityResultCallback activityResultCallback) {
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException("LifecycleOwner " + owner + " is attempting to register while current state is " + lifecycle.getCurrentState() + ". LifecycleOwners must call register before they are STARTED.");
        }
        registerKey(str);
        LifecycleBinding lifecycleBinding = (LifecycleBinding) this.lifecycleBindings.get(str);
        if (lifecycleBinding == null) {
            lifecycleBinding = new LifecycleBinding(lifecycle);
        }
        lifecycleBinding.addObserver(new ActivityResultLifecycleObserver(this, str, activityResultCallback, activityResultContract));
        this.lifecycleBindings.put(str, lifecycleBinding);
        return new ActivityResultLauncher2(this, str, activityResultContract, 0);
    }

    public final void registerKey(String str) {
        HashMap codesByKey = this.codesByKey;
        if (((Integer) codesByKey.get(str)) == null) {
            // 请求码取 65536 起的随机值，直到不与已有请求码冲突
            RandomProvider defaultProvider = RandomHolder.DEFAULT;
            // nextInt(2147418112) yields 0 to 2147418111, so codes span 65536 to 2147483647
            // (2147418111 + 65536 = Integer.MAX_VALUE) with no overflow.
            int nextInt = RandomHolder.DEFAULT.getRandom().nextInt(2147418112);
            while (true) {
                int requestCode = nextInt + 65536;
                HashMap keysByCode = this.keysByCode;
                if (!keysByCode.containsKey(Integer.valueOf(requestCode))) {
                    keysByCode.put(Integer.valueOf(requestCode), str);
                    codesByKey.put(str, Integer.valueOf(requestCode));
                    return;
                }
                RandomProvider retryProvider = RandomHolder.DEFAULT;
                nextInt = RandomHolder.DEFAULT.getRandom().nextInt(2147418112);
            }
        }
    }

    public final void unregister(String str) {
        // A key with a launch in flight keeps its request code, so the returning result is still
        // recognised by dispatchResult.
        if (!this.pendingKeys.contains(str)) {
            Integer num = (Integer) this.codesByKey.remove(str);
            if (num != null) {
                this.keysByCode.remove(num);
            }
        }
        this.callbacks.remove(str);
        HashMap pendingResults = this.pendingResults;
        if (pendingResults.containsKey(str)) {
            StringBuilder message = StringBuilderFactory.of("Dropping pending result for request ", str, ": ");
            message.append(pendingResults.get(str));
            Log.w("ActivityResultRegistry", message.toString());
            pendingResults.remove(str);
        }
        Bundle bundle = this.savedResults;
        if (bundle.containsKey(str)) {
            StringBuilder message = StringBuilderFactory.of("Dropping pending result for request ", str, ": ");
            message.append((Object) bundle.getParcelable(str));
            Log.w("ActivityResultRegistry", message.toString());
            bundle.remove(str);
        }
        // Detaches every observer bound to this key so no further lifecycle events reach it.
        HashMap lifecycleBindings = this.lifecycleBindings;
        LifecycleBinding lifecycleBinding = (LifecycleBinding) lifecycleBindings.get(str);
        if (lifecycleBinding != null) {
            ArrayList arrayList = lifecycleBinding.observers;
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                lifecycleBinding.lifecycle.removeObserver((LifecycleEventObserver) it.next());
            }
            arrayList.clear();
            lifecycleBindings.remove(str);
        }
    }
}
