/*
 * Carries a string to ListDetailActivity as a Runnable: index 0 passes it with the stored activity
 * to the BLE error handler, any other index to the received-data handler.
 */
package com.garlezo.app;

public final class ListDetailTextTask implements Runnable {
    /** 0 = handleBleError, otherwise handleReceivedData. */
    public final int index;
    public final ListDetailActivity activity;
    public final String text;

    public ListDetailTextTask(ListDetailActivity activity, String text, int index) {
        this.index = index;
        this.activity = activity;
        this.text = text;
    }

    @Override public void run() {
        switch (index) {
            case 0: ListDetailActivity.handleBleError(activity, text); break;
            default: ListDetailActivity.handleReceivedData(activity, text); break;
        }
    }
}
