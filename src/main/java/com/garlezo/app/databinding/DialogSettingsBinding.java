/*
 * Binds the dialog_settings layout, with a ScrollView as root, to typed references for its 24
 * required views. inflate creates the tree and passes its root to bind. bind looks up each id in
 * field declaration order and stops at the first missing one, reporting it by resource name;
 * otherwise it builds the instance through the private constructor. Along with leaf widgets, the
 * binding holds several LinearLayout containers and a ProgressBar. It keeps no other state, and
 * getRoot returns the ScrollView.
 */
package com.garlezo.app.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.garlezo.app.R;

public final class DialogSettingsBinding implements ViewBinding {
  /**
   * Root view. bind casts the incoming view to ScrollView only after all 24 lookups succeed, and a
   * layout with another top element then throws ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonCancel;

  /**
   * Declared as MaterialButton from the Material Components library, so the layout must use that
   * widget or a subclass for this id. A plain Button there would make the assignment in bind throw
   * ClassCastException.
   */
  @NonNull
  public final MaterialButton buttonLanguage;

  /**
   * A LinearLayout looked up under the id buttonLayout. Like every other listed view, it must
   * exist or bind throws.
   */
  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final Button buttonRenameDevice;

  @NonNull
  public final Button buttonSave;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final EditText editTextConsecutiveLoopRereadValue;

  @NonNull
  public final EditText editTextDuration;

  @NonNull
  public final EditText editTextSleepDuration;

  @NonNull
  public final LinearLayout layoutConsecutiveLoopReread;

  @NonNull
  public final LinearLayout layoutConsecutiveLoopRereadValue;

  @NonNull
  public final LinearLayout layoutDeviceName;

  @NonNull
  public final LinearLayout layoutDuration;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final ProgressBar progressBarLoading;

  /**
   * Typed as android.widget.Switch, so the widget at this id must be a Switch or subclass, or the
   * assignment in bind fails.
   */
  @NonNull
  public final Switch switchBeepEnabled;

  @NonNull
  public final Switch switchConsecutiveLoopReread;

  /**
   * Held as an ImageButton, not a Switch, so code using this field gets ImageButton methods only.
   * The layout entry for this id must be an ImageButton or subclass.
   */
  @NonNull
  public final ImageButton switchReadingMode;

  @NonNull
  public final TextView textViewAppVersionValue;

  @NonNull
  public final TextView textViewConsecutiveLoopRereadLabel;

  @NonNull
  public final TextView textViewDeviceNameValue;

  @NonNull
  public final TextView textViewDurationNote;

  @NonNull
  public final TextView textViewModeBouton;

  @NonNull
  public final TextView textViewModeContinue;

  /**
   * Private; only bind calls it, passing 25 arguments in field order, each non-null because bind
   * checked it.
   */
  private DialogSettingsBinding(@NonNull ScrollView rootView, @NonNull Button buttonCancel,
      @NonNull MaterialButton buttonLanguage, @NonNull LinearLayout buttonLayout,
      @NonNull Button buttonRenameDevice, @NonNull Button buttonSave,
      @NonNull LinearLayout contentLayout, @NonNull EditText editTextConsecutiveLoopRereadValue,
      @NonNull EditText editTextDuration, @NonNull EditText editTextSleepDuration,
      @NonNull LinearLayout layoutConsecutiveLoopReread,
      @NonNull LinearLayout layoutConsecutiveLoopRereadValue,
      @NonNull LinearLayout layoutDeviceName, @NonNull LinearLayout layoutDuration,
      @NonNull LinearLayout loadingLayout, @NonNull ProgressBar progressBarLoading,
      @NonNull Switch switchBeepEnabled, @NonNull Switch switchConsecutiveLoopReread,
      @NonNull ImageButton switchReadingMode, @NonNull TextView textViewAppVersionValue,
      @NonNull TextView textViewConsecutiveLoopRereadLabel,
      @NonNull TextView textViewDeviceNameValue, @NonNull TextView textViewDurationNote,
      @NonNull TextView textViewModeBouton, @NonNull TextView textViewModeContinue) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonLanguage = buttonLanguage;
    this.buttonLayout = buttonLayout;
    this.buttonRenameDevice = buttonRenameDevice;
    this.buttonSave = buttonSave;
    this.contentLayout = contentLayout;
    this.editTextConsecutiveLoopRereadValue = editTextConsecutiveLoopRereadValue;
    this.editTextDuration = editTextDuration;
    this.editTextSleepDuration = editTextSleepDuration;
    this.layoutConsecutiveLoopReread = layoutConsecutiveLoopReread;
    this.layoutConsecutiveLoopRereadValue = layoutConsecutiveLoopRereadValue;
    this.layoutDeviceName = layoutDeviceName;
    this.layoutDuration = layoutDuration;
    this.loadingLayout = loadingLayout;
    this.progressBarLoading = progressBarLoading;
    this.switchBeepEnabled = switchBeepEnabled;
    this.switchConsecutiveLoopReread = switchConsecutiveLoopReread;
    this.switchReadingMode = switchReadingMode;
    this.textViewAppVersionValue = textViewAppVersionValue;
    this.textViewConsecutiveLoopRereadLabel = textViewConsecutiveLoopRereadLabel;
    this.textViewDeviceNameValue = textViewDeviceNameValue;
    this.textViewDurationNote = textViewDurationNote;
    this.textViewModeBouton = textViewModeBouton;
    this.textViewModeContinue = textViewModeContinue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root. A null parent means no container layout params, and false
    // means nothing is added, so the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the ScrollView instead of the
    // parent. The parent, when present, only shapes layout params.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    // A true attachToParent with a null parent fails at addView, so callers passing true must
    // supply the container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Each null lookup breaks out of this block with id still naming that view. Only reaching the
    // return at its end avoids the throw.
    missingId: {
      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonLanguage;
      MaterialButton buttonLanguage = ViewBindings.findChildViewById(rootView, id);
      if (buttonLanguage == null) {
        break missingId;
      }

      id = R.id.buttonLayout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.buttonRenameDevice;
      Button buttonRenameDevice = ViewBindings.findChildViewById(rootView, id);
      if (buttonRenameDevice == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.editTextConsecutiveLoopRereadValue;
      // Ids are checked in declaration order. If two are missing, such as editTextDuration and
      // editTextSleepDuration, only editTextDuration, the earlier one, appears in the message.
      EditText editTextConsecutiveLoopRereadValue = ViewBindings.findChildViewById(rootView, id);
      if (editTextConsecutiveLoopRereadValue == null) {
        break missingId;
      }

      id = R.id.editTextDuration;
      EditText editTextDuration = ViewBindings.findChildViewById(rootView, id);
      if (editTextDuration == null) {
        break missingId;
      }

      id = R.id.editTextSleepDuration;
      EditText editTextSleepDuration = ViewBindings.findChildViewById(rootView, id);
      if (editTextSleepDuration == null) {
        break missingId;
      }

      id = R.id.layoutConsecutiveLoopReread;
      LinearLayout layoutConsecutiveLoopReread = ViewBindings.findChildViewById(rootView, id);
      if (layoutConsecutiveLoopReread == null) {
        break missingId;
      }

      id = R.id.layoutConsecutiveLoopRereadValue;
      LinearLayout layoutConsecutiveLoopRereadValue = ViewBindings.findChildViewById(rootView, id);
      if (layoutConsecutiveLoopRereadValue == null) {
        break missingId;
      }

      id = R.id.layoutDeviceName;
      LinearLayout layoutDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeviceName == null) {
        break missingId;
      }

      id = R.id.layoutDuration;
      LinearLayout layoutDuration = ViewBindings.findChildViewById(rootView, id);
      if (layoutDuration == null) {
        break missingId;
      }

      id = R.id.loadingLayout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.progressBarLoading;
      ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoading == null) {
        break missingId;
      }

      id = R.id.switchBeepEnabled;
      Switch switchBeepEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchBeepEnabled == null) {
        break missingId;
      }

      id = R.id.switchConsecutiveLoopReread;
      Switch switchConsecutiveLoopReread = ViewBindings.findChildViewById(rootView, id);
      if (switchConsecutiveLoopReread == null) {
        break missingId;
      }

      id = R.id.switchReadingMode;
      // findChildViewById infers its return type from this declaration, so the ImageButton cast
      // happens on this line. A different widget type at this id fails here, before the null check
      // runs.
      ImageButton switchReadingMode = ViewBindings.findChildViewById(rootView, id);
      if (switchReadingMode == null) {
        break missingId;
      }

      id = R.id.textViewAppVersionValue;
      TextView textViewAppVersionValue = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppVersionValue == null) {
        break missingId;
      }

      id = R.id.textViewConsecutiveLoopRereadLabel;
      TextView textViewConsecutiveLoopRereadLabel = ViewBindings.findChildViewById(rootView, id);
      if (textViewConsecutiveLoopRereadLabel == null) {
        break missingId;
      }

      id = R.id.textViewDeviceNameValue;
      TextView textViewDeviceNameValue = ViewBindings.findChildViewById(rootView, id);
      if (textViewDeviceNameValue == null) {
        break missingId;
      }

      id = R.id.textViewDurationNote;
      TextView textViewDurationNote = ViewBindings.findChildViewById(rootView, id);
      if (textViewDurationNote == null) {
        break missingId;
      }

      id = R.id.textViewModeBouton;
      TextView textViewModeBouton = ViewBindings.findChildViewById(rootView, id);
      if (textViewModeBouton == null) {
        break missingId;
      }

      id = R.id.textViewModeContinue;
      TextView textViewModeContinue = ViewBindings.findChildViewById(rootView, id);
      if (textViewModeContinue == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order exactly. Several share a type (the
      // LinearLayouts, EditTexts and TextViews), so swapping two of them would still compile but
      // bind views to the wrong fields.
      return new DialogSettingsBinding((ScrollView) rootView, buttonCancel, buttonLanguage,
          buttonLayout, buttonRenameDevice, buttonSave, contentLayout,
          editTextConsecutiveLoopRereadValue, editTextDuration, editTextSleepDuration,
          layoutConsecutiveLoopReread, layoutConsecutiveLoopRereadValue, layoutDeviceName,
          layoutDuration, loadingLayout, progressBarLoading, switchBeepEnabled,
          switchConsecutiveLoopReread, switchReadingMode, textViewAppVersionValue,
          textViewConsecutiveLoopRereadLabel, textViewDeviceNameValue, textViewDurationNote,
          textViewModeBouton, textViewModeContinue);
    }
    // getResourceName yields package:type/entry text; for a missing textViewModeContinue, the
    // message ends in id/textViewModeContinue. The local reuses the label's name, which is legal
    // because labels have their own namespace.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned when a required view is absent, so callers never see a half-filled
    // instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
