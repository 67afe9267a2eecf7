/*
 * Looks up the five child views of the chip list row layout once and keeps them in fields, so code
 * that fills a row reads them directly instead of searching by ID each time. inflate creates the
 * row from the layout and then calls bind. bind can also wrap a view inflated elsewhere. The root
 * must be a LinearLayout.
 */
package com.garlezo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garlezo.app.R;

/** View binding for {@code item_chip_list.xml}. */
public final class ItemChipListBinding {
    private final LinearLayout rootView;

    public final ImageButton buttonDeleteList;
    public final TextView textViewChipCount;
    public final TextView textViewCreatedDate;
    public final TextView textViewLastModified;
    public final TextView textViewListName;

    private ItemChipListBinding(
            LinearLayout rootView,
            ImageButton buttonDeleteList,
            TextView textViewChipCount,
            TextView textViewCreatedDate,
            TextView textViewLastModified,
            TextView textViewListName) {
        this.rootView = rootView;
        this.buttonDeleteList = buttonDeleteList;
        this.textViewChipCount = textViewChipCount;
        this.textViewCreatedDate = textViewCreatedDate;
        this.textViewLastModified = textViewLastModified;
        this.textViewListName = textViewListName;
    }

    /**
     * Children are looked up in declaration order, and each ID is stored in id before its lookup,
     * so the first missing view is the one named in the exception. For example, a layout without
     * textViewChipCount fails with that resource's name even if later views are also missing.
     */
    public static ItemChipListBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.buttonDeleteList;
            ImageButton buttonDeleteList =
                    (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (buttonDeleteList == null) {
                break missingId;
            }
            id = R.id.textViewChipCount;
            TextView textViewChipCount =
                    (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textViewChipCount == null) {
                break missingId;
            }
            id = R.id.textViewCreatedDate;
            TextView textViewCreatedDate =
                    (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textViewCreatedDate == null) {
                break missingId;
            }
            id = R.id.textViewLastModified;
            TextView textViewLastModified =
                    (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textViewLastModified == null) {
                break missingId;
            }
            id = R.id.textViewListName;
            TextView textViewListName =
                    (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textViewListName == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root view is not a LinearLayout.
            return new ItemChipListBinding(
                    (LinearLayout) rootView,
                    buttonDeleteList,
                    textViewChipCount,
                    textViewCreatedDate,
                    textViewLastModified,
                    textViewListName);
        }
        // Reached only through break, after a lookup returned null; id still holds that view's ID.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static ItemChipListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemChipListBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed so the root's layout parameters are resolved against it. Attaching
        // is done here by addView instead, and only when attachToParent is true.
        View root = inflater.inflate(R.layout.item_chip_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public LinearLayout getRootLayout() {
        return rootView;
    }

    /**
     * Returns the same LinearLayout as getRootLayout, typed as View.
     */
    public View getRoot() {
        return getRootLayout();
    }
}
