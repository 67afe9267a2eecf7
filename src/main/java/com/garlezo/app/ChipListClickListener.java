/*
 * One listener class serves two buttons of a chip list row. The action fixed at construction picks
 * the ViewHolder dispatcher, and the callback and list captured when the row is bound are passed
 * to it together with the clicked view.
 */
package com.garlezo.app;

import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * Action 0 routes to dispatchListClick and any other action to dispatchDeleteClick. Both receive
 * the same callback and list.
 */
public final class ChipListClickListener implements View.OnClickListener {
    public final int action;
    public final Function1 callback;
    public final ChipList list;

    public ChipListClickListener(Function1 callback, ChipList list, int action) {
        this.action = action;
        this.callback = callback;
        this.list = list;

    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                ListActivity.ChipListAdapter.ViewHolder.dispatchListClick(callback, list, view);
                return;
            default:
                ListActivity.ChipListAdapter.ViewHolder.dispatchDeleteClick(callback, list, view);
                return;
        }
    }

}
