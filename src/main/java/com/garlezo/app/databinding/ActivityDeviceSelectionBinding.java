/*
 * Holds typed references to the root and five child views of the device selection layout.
 * inflate() builds the view tree from R.layout.activity_device_selection and hands it to bind(),
 * which looks each child up by id in a fixed order and either returns a binding or throws, naming
 * the first id it could not find.
 */
package com.garlezo.app.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlezo.app.R;

/**
 * View binding for {@code activity_device_selection.xml}.
 */
public final class ActivityDeviceSelectionBinding {
  private final LinearLayout rootView;

  public final Button buttonLanguage;

  public final Button buttonRefresh;

  public final LinearLayout layoutScanning;

  public final RecyclerView recyclerViewDevices;

  public final TextView textViewNoDevices;

  private ActivityDeviceSelectionBinding(LinearLayout rootView,
      Button buttonLanguage, Button buttonRefresh,
      LinearLayout layoutScanning, RecyclerView recyclerViewDevices,
      TextView textViewNoDevices) {
    this.rootView = rootView;
    this.buttonLanguage = buttonLanguage;
    this.buttonRefresh = buttonRefresh;
    this.layoutScanning = layoutScanning;
    this.recyclerViewDevices = recyclerViewDevices;
    this.textViewNoDevices = textViewNoDevices;
  }

  /**
   * Returns the same object as getRoot(), typed as LinearLayout instead of View.
   */
  public LinearLayout getRootView() {
    return rootView;
  }

  public View getRoot() {
    return rootView;
  }

  public static ActivityDeviceSelectionBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityDeviceSelectionBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false and adds the view afterwards, so the inflated root itself
    // is bound; when attachToParent is true, parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.activity_device_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityDeviceSelectionBinding bind(View rootView) {
    int id = R.id.buttonLanguage;
    // Each failed lookup leaves its own id in the id variable and breaks out of this labelled
    // block, skipping the return; if buttonRefresh is absent, id holds R.id.buttonRefresh when the
    // throw below runs.
    missingId: {
      Button buttonLanguage = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonLanguage == null) {
        break missingId;
      }

      id = R.id.buttonRefresh;
      Button buttonRefresh = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonRefresh == null) {
        break missingId;
      }

      id = R.id.layoutScanning;
      LinearLayout layoutScanning = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutScanning == null) {
        break missingId;
      }

      id = R.id.recyclerViewDevices;
      RecyclerView recyclerViewDevices = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewDevices == null) {
        break missingId;
      }

      id = R.id.textViewNoDevices;
      TextView textViewNoDevices = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textViewNoDevices == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, so a root of any other type fails with
      // ClassCastException even when every child is found.
      return new ActivityDeviceSelectionBinding((LinearLayout) rootView, buttonLanguage,
          buttonRefresh, layoutScanning, recyclerViewDevices, textViewNoDevices);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
