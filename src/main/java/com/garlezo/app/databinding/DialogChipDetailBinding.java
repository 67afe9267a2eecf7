/*
 * Binds the dialog_chip_detail layout, whose root is a ScrollView, to eleven typed view
 * references. Either inflate overload builds the tree and passes its root to bind. bind looks up
 * each required id in turn and stops at the first one it cannot find; otherwise it hands all the
 * views to the private constructor. Nothing is stored except these final references, and getRoot
 * returns the ScrollView so the caller can use it as content.
 */
package com.garlezo.app.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.garlezo.app.R;

public final class DialogChipDetailBinding implements ViewBinding {
  /**
   * Kept as a ScrollView because bind casts the root to that type. A layout with a different top
   * element throws ClassCastException once the child lookups pass.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonDelete;

  @NonNull
  public final Button buttonSave;

  /**
   * Typed as EditText rather than TextView, so the view found for this id must really be an
   * EditText or subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final EditText editTextComment;

  @NonNull
  public final TextView textViewChipCode;

  @NonNull
  public final TextView textViewCountryCode;

  @NonNull
  public final TextView textViewIndicator;

  @NonNull
  public final TextView textViewNumber;

  @NonNull
  public final TextView textViewRetag;

  @NonNull
  public final TextView textViewScanDate;

  @NonNull
  public final TextView textViewScanType;

  /**
   * Reached only from bind, after each lookup returned a view, so every field set here is
   * non-null.
   */
  private DialogChipDetailBinding(@NonNull ScrollView rootView, @NonNull Button buttonCancel,
      @NonNull Button buttonDelete, @NonNull Button buttonSave, @NonNull EditText editTextComment,
      @NonNull TextView textViewChipCode, @NonNull TextView textViewCountryCode,
      @NonNull TextView textViewIndicator, @NonNull TextView textViewNumber,
      @NonNull TextView textViewRetag, @NonNull TextView textViewScanDate,
      @NonNull TextView textViewScanType) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonDelete = buttonDelete;
    this.buttonSave = buttonSave;
    this.editTextComment = editTextComment;
    this.textViewChipCode = textViewChipCode;
    this.textViewCountryCode = textViewCountryCode;
    this.textViewIndicator = textViewIndicator;
    this.textViewNumber = textViewNumber;
    this.textViewRetag = textViewRetag;
    this.textViewScanDate = textViewScanDate;
    this.textViewScanType = textViewScanType;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChipDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container: no parent layout params are applied and nothing is attached,
    // leaving the caller to place getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChipDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the ScrollView itself rather than the
    // parent; parent, when given, only supplies layout params.
    View root = inflater.inflate(R.layout.dialog_chip_detail, parent, false);
    // With attachToParent true the parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChipDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Lookups run from buttonCancel through textViewScanType. The first null breaks out with id
    // still set to that view's id, which skips the return.
    missingId: {
      id = R.id.buttonCancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonDelete;
      Button buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.editTextComment;
      EditText editTextComment = ViewBindings.findChildViewById(rootView, id);
      if (editTextComment == null) {
        break missingId;
      }

      id = R.id.textViewChipCode;
      TextView textViewChipCode = ViewBindings.findChildViewById(rootView, id);
      if (textViewChipCode == null) {
        break missingId;
      }

      id = R.id.textViewCountryCode;
      TextView textViewCountryCode = ViewBindings.findChildViewById(rootView, id);
      if (textViewCountryCode == null) {
        break missingId;
      }

      id = R.id.textViewIndicator;
      TextView textViewIndicator = ViewBindings.findChildViewById(rootView, id);
      if (textViewIndicator == null) {
        break missingId;
      }

      id = R.id.textViewNumber;
      TextView textViewNumber = ViewBindings.findChildViewById(rootView, id);
      if (textViewNumber == null) {
        break missingId;
      }

      id = R.id.textViewRetag;
      TextView textViewRetag = ViewBindings.findChildViewById(rootView, id);
      if (textViewRetag == null) {
        break missingId;
      }

      id = R.id.textViewScanDate;
      TextView textViewScanDate = ViewBindings.findChildViewById(rootView, id);
      if (textViewScanDate == null) {
        break missingId;
      }

      id = R.id.textViewScanType;
      TextView textViewScanType = ViewBindings.findChildViewById(rootView, id);
      if (textViewScanType == null) {
        break missingId;
      }

      return new DialogChipDetailBinding((ScrollView) rootView, buttonCancel, buttonDelete,
          buttonSave, editTextComment, textViewChipCode, textViewCountryCode, textViewIndicator,
          textViewNumber, textViewRetag, textViewScanDate, textViewScanType);
    }
    // Example: if textViewIndicator is absent, id keeps R.id.textViewIndicator. The thrown message
    // is then "Missing required view with ID: " followed by that view's
    // package:id/textViewIndicator resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
