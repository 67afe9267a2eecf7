/*
 * Binds the activity_main layout to typed references for its 15 required child views. inflate
 * builds the view tree from R.layout.activity_main and hands its root to bind. bind finds each
 * child by id and passes them all to the private constructor. bind can also be called directly on
 * a tree inflated elsewhere, as long as its root is a LinearLayout holding every listed id. The
 * object keeps no state beyond these final view references, and getRoot returns the same
 * LinearLayout that bind received.
 */
package com.garlezo.app.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.garlezo.app.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the layout. bind casts the view it receives to LinearLayout only after every child
   * lookup has succeeded, so a layout with another top element then fails with a
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonForgetGarlezo;

  @NonNull
  public final Button buttonLists;

  /**
   * Held as an ImageButton, not a Button. If the layout declares a widget of another type for this
   * id, the assignment in bind throws a ClassCastException.
   */
  @NonNull
  public final ImageButton buttonScanner;

  @NonNull
  public final Button buttonSettings;

  @NonNull
  public final LinearLayout layoutConnectedInfo;

  @NonNull
  public final LinearLayout layoutLoading;

  @NonNull
  public final LinearLayout layoutScanArea;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textViewBatteryLevel;

  @NonNull
  public final TextView textViewConnectedDevice;

  @NonNull
  public final TextView textViewConnectionStatus;

  @NonNull
  public final TextView textViewDisconnectIcon;

  @NonNull
  public final TextView textViewFirmwareVersion;

  @NonNull
  public final TextView textViewLastData;

  @NonNull
  public final TextView textViewLoadingMessage;

  /**
   * Private, so instances come only from bind, which reaches this point only after each lookup
   * returned a view; no field is ever null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button buttonForgetGarlezo,
      @NonNull Button buttonLists, @NonNull ImageButton buttonScanner,
      @NonNull Button buttonSettings, @NonNull LinearLayout layoutConnectedInfo,
      @NonNull LinearLayout layoutLoading, @NonNull LinearLayout layoutScanArea,
      @NonNull ProgressBar progressBar, @NonNull TextView textViewBatteryLevel,
      @NonNull TextView textViewConnectedDevice, @NonNull TextView textViewConnectionStatus,
      @NonNull TextView textViewDisconnectIcon, @NonNull TextView textViewFirmwareVersion,
      @NonNull TextView textViewLastData, @NonNull TextView textViewLoadingMessage) {
    this.rootView = rootView;
    this.buttonForgetGarlezo = buttonForgetGarlezo;
    this.buttonLists = buttonLists;
    this.buttonScanner = buttonScanner;
    this.buttonSettings = buttonSettings;
    this.layoutConnectedInfo = layoutConnectedInfo;
    this.layoutLoading = layoutLoading;
    this.layoutScanArea = layoutScanArea;
    this.progressBar = progressBar;
    this.textViewBatteryLevel = textViewBatteryLevel;
    this.textViewConnectedDevice = textViewConnectedDevice;
    this.textViewConnectionStatus = textViewConnectionStatus;
    this.textViewDisconnectIcon = textViewDisconnectIcon;
    this.textViewFirmwareVersion = textViewFirmwareVersion;
    this.textViewLastData = textViewLastData;
    this.textViewLoadingMessage = textViewLoadingMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent. The root gets no layout params from a container and is not attached
    // anywhere, so the caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attachToParent is true. The inflater then returns
    // this layout's root rather than the parent, and parent only supplies layout params; attaching
    // happens in the next step.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent needs a non-null parent, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // The labeled block is left early at the first missing view. Only the return at its end avoids
    // the throw below, and because the checks run in a fixed order, only the first absent id is
    // reported.
    missingId: {
      id = R.id.buttonForgetGarlezo;
      Button buttonForgetGarlezo = ViewBindings.findChildViewById(rootView, id);
      if (buttonForgetGarlezo == null) {
        break missingId;
      }

      id = R.id.buttonLists;
      Button buttonLists = ViewBindings.findChildViewById(rootView, id);
      if (buttonLists == null) {
        break missingId;
      }

      id = R.id.buttonScanner;
      ImageButton buttonScanner = ViewBindings.findChildViewById(rootView, id);
      if (buttonScanner == null) {
        break missingId;
      }

      id = R.id.buttonSettings;
      Button buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.layoutConnectedInfo;
      LinearLayout layoutConnectedInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutConnectedInfo == null) {
        break missingId;
      }

      id = R.id.layoutLoading;
      LinearLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      id = R.id.layoutScanArea;
      LinearLayout layoutScanArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutScanArea == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textViewBatteryLevel;
      TextView textViewBatteryLevel = ViewBindings.findChildViewById(rootView, id);
      if (textViewBatteryLevel == null) {
        break missingId;
      }

      id = R.id.textViewConnectedDevice;
      TextView textViewConnectedDevice = ViewBindings.findChildViewById(rootView, id);
      if (textViewConnectedDevice == null) {
        break missingId;
      }

      id = R.id.textViewConnectionStatus;
      TextView textViewConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewConnectionStatus == null) {
        break missingId;
      }

      id = R.id.textViewDisconnectIcon;
      TextView textViewDisconnectIcon = ViewBindings.findChildViewById(rootView, id);
      if (textViewDisconnectIcon == null) {
        break missingId;
      }

      id = R.id.textViewFirmwareVersion;
      TextView textViewFirmwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewFirmwareVersion == null) {
        break missingId;
      }

      id = R.id.textViewLastData;
      TextView textViewLastData = ViewBindings.findChildViewById(rootView, id);
      if (textViewLastData == null) {
        break missingId;
      }

      id = R.id.textViewLoadingMessage;
      TextView textViewLoadingMessage = ViewBindings.findChildViewById(rootView, id);
      if (textViewLoadingMessage == null) {
        break missingId;
      }

      // The cast comes after all 15 lookups, so a missing child is reported before a wrong root
      // type would be.
      return new ActivityMainBinding((LinearLayout) rootView, buttonForgetGarlezo, buttonLists,
          buttonScanner, buttonSettings, layoutConnectedInfo, layoutLoading, layoutScanArea,
          progressBar, textViewBatteryLevel, textViewConnectedDevice, textViewConnectionStatus,
          textViewDisconnectIcon, textViewFirmwareVersion, textViewLastData, textViewLoadingMessage);
    }
    // getResourceName turns the numeric id into package:type/entry text. For example, if
    // buttonForgetGarlezo is found but buttonLists is not, id still holds R.id.buttonLists and the
    // message ends in id/buttonLists. The local reuses the label's name, which Java allows because
    // labels have their own namespace.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned when a required view is missing, so callers never get a partly filled
    // instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
