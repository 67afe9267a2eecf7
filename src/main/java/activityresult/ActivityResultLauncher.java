package activityresult;

/** Starts the request registered under one key; see {@link ActivityResultLauncher2}. */
public abstract class ActivityResultLauncher {
    public abstract void launch2(Object input);
}
