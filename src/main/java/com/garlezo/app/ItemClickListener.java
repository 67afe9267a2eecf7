/*
 * Click listener for list items, carrying two untyped references whose types the kind code
 * decides: an adapter and a Bluetooth device, a Kotlin callback and a scanned chip, or a layout
 * and MainActivity. The clicked view is passed on to the chosen handler.
 */
package com.garlezo.app;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.LinearLayout;

import kotlin.jvm.functions.Function1;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public ItemClickListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;

    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                DeviceAdapter.handleDeviceClick((DeviceAdapter) first, (BluetoothDevice) second, view);
                return;
            case 1:
                ListDetailActivity.ScannedChipAdapter.ViewHolder.onItemClicked((Function1) first, (ScannedChip) second, view);
                return;
            default:
                MainActivity.onConnectionInfoClicked((LinearLayout) first, (MainActivity) second, view);
                return;
        }
    }

}
