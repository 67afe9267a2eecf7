/*
 * Caches the icon and two text views of a scanned chip row after finding them once by ID, so row
 * code can set the chip ID, timestamp and commented icon without further lookups. inflate builds
 * the row from its layout and hands it to bind, which either returns a complete binding or throws.
 */
package com.garlezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garlezo.app.R;

/** View binding for {@code item_scanned_chip.xml}. */
public final class ItemScannedChipBinding {
    private final LinearLayout rootView;

    public final ImageView iconCommented;
    public final TextView textViewChipId;
    public final TextView textViewTimestamp;

    private ItemScannedChipBinding(
            LinearLayout rootView,
            ImageView iconCommented,
            TextView textViewChipId,
            TextView textViewTimestamp) {
        this.rootView = rootView;
        this.iconCommented = iconCommented;
        this.textViewChipId = textViewChipId;
        this.textViewTimestamp = textViewTimestamp;
    }

    /**
     * Every child is required. The lookups run icon, chip ID, then timestamp, and the first one
     * that finds nothing stops the rest and makes the method throw with that view's resource name.
     */
    public static ItemScannedChipBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.iconCommented;
            ImageView iconCommented =
                    (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (iconCommented == null) {
                break missingId;
            }
            id = R.id.textViewChipId;
            TextView textViewChipId =
                    (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textViewChipId == null) {
                break missingId;
            }
            id = R.id.textViewTimestamp;
            TextView textViewTimestamp =
                    (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textViewTimestamp == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so binding a view of another type throws
            // ClassCastException.
            return new ItemScannedChipBinding(
                    (LinearLayout) rootView,
                    iconCommented,
                    textViewChipId,
                    textViewTimestamp);
        }
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static ItemScannedChipBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemScannedChipBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always given attachToParent false. A true argument is handled here with
        // addView, and bind still runs on the new root afterwards.
        View root = inflater.inflate(R.layout.item_scanned_chip, parent, false);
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
