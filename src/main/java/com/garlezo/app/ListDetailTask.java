/*
 * Defers a call to one of two static ListDetailActivity methods as a Runnable; index 0 plays the
 * duplicate tone and any other index runs the on-resume state check.
 */
package com.garlezo.app;

public final class ListDetailTask implements Runnable {
    /** 0 playDuplicateTone, otherwise checkStateOnResume. */
    public final int index;
    public final ListDetailActivity activity;

    public ListDetailTask(ListDetailActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override public void run() {
        switch (index) {
            case 0: ListDetailActivity.playDuplicateTone(activity); break;
            default: ListDetailActivity.checkStateOnResume(activity); break;
        }
    }
}
