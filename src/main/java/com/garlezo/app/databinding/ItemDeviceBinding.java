/*
 * Holds the two text views of the device row layout, each found once by ID, so list code can fill
 * a row's name and address without repeated lookups. inflate builds the row and passes it to bind.
 */
package com.garlezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garlezo.app.R;

/** View binding for {@code item_device.xml}. */
public final class ItemDeviceBinding {
    private final LinearLayout rootView;

    public final TextView textViewDeviceAddress;
    public final TextView textViewDeviceName;

    private ItemDeviceBinding(
            LinearLayout rootView,
            TextView textViewDeviceAddress,
            TextView textViewDeviceName) {
        this.rootView = rootView;
        this.textViewDeviceAddress = textViewDeviceAddress;
        this.textViewDeviceName = textViewDeviceName;
    }

    /**
     * Checks the address view before the name view. Whichever lookup first returns null is named
     * in the NullPointerException thrown below.
     */
    public static ItemDeviceBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.textViewDeviceAddress;
            TextView textViewDeviceAddress =
                    (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textViewDeviceAddress == null) {
                break missingId;
            }
            id = R.id.textViewDeviceName;
            TextView textViewDeviceName =
                    (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textViewDeviceName == null) {
                break missingId;
            }

            // Throws ClassCastException if the root view is not a LinearLayout.
            return new ItemDeviceBinding(
                    (LinearLayout) rootView,
                    textViewDeviceAddress,
                    textViewDeviceName);
        }
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Same as inflate with a null parent. Since attachToParent is false, the null parent is never
     * touched.
     */
    public static ItemDeviceBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemDeviceBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // Here the parent only supplies layout parameters. The view is added by addView
        // afterwards, and only when attachToParent is true.
        View root = inflater.inflate(R.layout.item_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public LinearLayout getRootLayout() {
        return rootView;
    }

    public View getRoot() {
        return getRootLayout();
    }
}
