/*
 * Click listener for two ListActivity buttons: action 0 runs the create handler and any other code
 * the back handler, each getting the activity and the clicked view.
 */
package com.garlezo.app;

import android.view.View;

public final class ListActivityClickListener implements View.OnClickListener {
    public final int action;
    public final ListActivity activity;

    public ListActivityClickListener(ListActivity activity, int action) {
        this.action = action;
        this.activity = activity;

    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                ListActivity.onCreateButtonClick(activity, view);
                return;
            default:
                ListActivity.onBackButtonClick(activity, view);
                return;
        }
    }

}
