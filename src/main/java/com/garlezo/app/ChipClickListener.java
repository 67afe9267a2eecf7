package com.garlezo.app;

import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * Action 0 routes to dispatchListClick and any other action to dispatchDeleteClick. Both receive
 * the same holder and chip.
 */
public final class ChipClickListener implements View.OnClickListener {
    public final int action;
    public final Function1 holder;
    public final ChipList chip;

    public ChipClickListener(Function1 holder, ChipList chip, int action) {
        this.action = action;
        this.holder = holder;
        this.chip = chip;

    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                ListActivity.ChipListAdapter.ViewHolder.dispatchListClick(holder, chip, view);
                return;
            default:
                ListActivity.ChipListAdapter.ViewHolder.dispatchDeleteClick(holder, chip, view);
                return;
        }
    }

}
