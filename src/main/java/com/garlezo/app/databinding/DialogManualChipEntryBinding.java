/*
 * Binds the dialog_manual_chip_entry layout, rooted in a LinearLayout, to four EditText fields and
 * one TextView. inflate builds the tree and calls bind, which requires all five ids under the root
 * and throws, naming the first missing one. Otherwise it wraps the views in a new instance whose
 * getRoot returns the LinearLayout.
 */
package com.garlezo.app.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.garlezo.app.R;

public final class DialogManualChipEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTextCountryCode;

  @NonNull
  public final EditText editTextIndicator;

  @NonNull
  public final EditText editTextNumber;

  @NonNull
  public final EditText editTextRetag;

  @NonNull
  public final TextView textViewPreview;

  /**
   * Private and reachable only through bind, so every field it sets is non-null.
   */
  private DialogManualChipEntryBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editTextCountryCode, @NonNull EditText editTextIndicator,
      @NonNull EditText editTextNumber, @NonNull EditText editTextRetag,
      @NonNull TextView textViewPreview) {
    this.rootView = rootView;
    this.editTextCountryCode = editTextCountryCode;
    this.editTextIndicator = editTextIndicator;
    this.editTextNumber = editTextNumber;
    this.editTextRetag = editTextRetag;
    this.textViewPreview = textViewPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogManualChipEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so there are no container layout params and no attachment; the caller adds
    // getRoot() wherever it is shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogManualChipEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is this layout's root. Attaching, when asked,
    // happens on the next line and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_manual_chip_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogManualChipEntryBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // All five lookups must succeed in order. For example, if editTextNumber is missing, the two
    // views before it have been found, id holds R.id.editTextNumber, and control jumps past the
    // return to the throw.
    missingId: {
      id = R.id.editTextCountryCode;
      EditText editTextCountryCode = ViewBindings.findChildViewById(rootView, id);
      if (editTextCountryCode == null) {
        break missingId;
      }

      id = R.id.editTextIndicator;
      EditText editTextIndicator = ViewBindings.findChildViewById(rootView, id);
      if (editTextIndicator == null) {
        break missingId;
      }

      id = R.id.editTextNumber;
      EditText editTextNumber = ViewBindings.findChildViewById(rootView, id);
      if (editTextNumber == null) {
        break missingId;
      }

      id = R.id.editTextRetag;
      EditText editTextRetag = ViewBindings.findChildViewById(rootView, id);
      if (editTextRetag == null) {
        break missingId;
      }

      id = R.id.textViewPreview;
      TextView textViewPreview = ViewBindings.findChildViewById(rootView, id);
      if (textViewPreview == null) {
        break missingId;
      }

      // The cast to LinearLayout runs last, so a wrong root type surfaces only when every child
      // was found.
      return new DialogManualChipEntryBinding((LinearLayout) rootView, editTextCountryCode,
          editTextIndicator, editTextNumber, editTextRetag, textViewPreview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
