/*
 * Exposes typed references to the root LinearLayout and the twelve required views of the list
 * detail layout, from buttons and a search field to the chip list and several labels. inflate()
 * creates the tree from R.layout.activity_list_detail and passes it to bind(), which checks every
 * child by id in declaration order; the binding is built only if all twelve are present, otherwise
 * a NullPointerException names the first id not found.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlezo.app.R;

/** View binding for {@code activity_list_detail.xml}. */
public final class ActivityListDetailBinding {
  private final LinearLayout rootView;

  public final Button buttonAddLastScanned;

  public final Button buttonAddManualHeader;

  public final Button buttonBack;

  public final Button buttonExport;

  /**
   * Unlike the other four buttons, this one is an ImageButton, and bind() casts its lookup to that
   * type.
   */
  public final ImageButton buttonScanner;

  public final EditText editTextSearch;

  public final LinearLayout layoutEmptyChips;

  public final RecyclerView recyclerViewChips;

  public final TextView textViewChipCount;

  public final TextView textViewLastModified;

  public final TextView textViewListName;

  public final TextView textViewStats;

  /**
   * Stores every argument as given; bind() calls this private constructor only after each child
   * lookup came back non-null.
   */
  private ActivityListDetailBinding(LinearLayout rootView,
      Button buttonAddLastScanned, Button buttonAddManualHeader,
      Button buttonBack, Button buttonExport, ImageButton buttonScanner,
      EditText editTextSearch, LinearLayout layoutEmptyChips,
      RecyclerView recyclerViewChips, TextView textViewChipCount,
      TextView textViewLastModified, TextView textViewListName,
      TextView textViewStats) {
    this.rootView = rootView;
    this.buttonAddLastScanned = buttonAddLastScanned;
    this.buttonAddManualHeader = buttonAddManualHeader;
    this.buttonBack = buttonBack;
    this.buttonExport = buttonExport;
    this.buttonScanner = buttonScanner;
    this.editTextSearch = editTextSearch;
    this.layoutEmptyChips = layoutEmptyChips;
    this.recyclerViewChips = recyclerViewChips;
    this.textViewChipCount = textViewChipCount;
    this.textViewLastModified = textViewLastModified;
    this.textViewListName = textViewListName;
    this.textViewStats = textViewStats;
  }

  public LinearLayout getRootView() {
    return rootView;
  }

  /**
   * Returns the same root as getRootView(), widened to View.
   */
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the caller must place the returned root itself.
   */
  public static ActivityListDetailBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityListDetailBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating detached and adding afterwards means the binding always wraps the inflated layout
    // root, never the parent; attachToParent true with a null parent throws from addView.
    View root = inflater.inflate(R.layout.activity_list_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityListDetailBinding bind(View rootView) {
    int id = R.id.buttonAddLastScanned;
    // The labelled block lets each of the twelve null checks jump straight to the throw below with
    // id still set to the failing child; with sequential lookups, a missing textViewStats is
    // reported only after all eleven before it succeed.
    missingId: {
      Button buttonAddLastScanned = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonAddLastScanned == null) {
        break missingId;
      }

      id = R.id.buttonAddManualHeader;
      Button buttonAddManualHeader = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonAddManualHeader == null) {
        break missingId;
      }

      id = R.id.buttonBack;
      Button buttonBack = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonExport;
      Button buttonExport = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonExport == null) {
        break missingId;
      }

      id = R.id.buttonScanner;
      // A view with this id that is not an ImageButton fails this cast with ClassCastException
      // rather than the missing-view exception.
      ImageButton buttonScanner = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (buttonScanner == null) {
        break missingId;
      }

      id = R.id.editTextSearch;
      EditText editTextSearch = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (editTextSearch == null) {
        break missingId;
      }

      id = R.id.layoutEmptyChips;
      LinearLayout layoutEmptyChips = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutEmptyChips == null) {
        break missingId;
      }

      id = R.id.recyclerViewChips;
      RecyclerView recyclerViewChips = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewChips == null) {
        break missingId;
      }

      id = R.id.textViewChipCount;
      TextView textViewChipCount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textViewChipCount == null) {
        break missingId;
      }

      id = R.id.textViewLastModified;
      TextView textViewLastModified = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textViewLastModified == null) {
        break missingId;
      }

      id = R.id.textViewListName;
      TextView textViewListName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textViewListName == null) {
        break missingId;
      }

      id = R.id.textViewStats;
      TextView textViewStats = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textViewStats == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws here even
      // after every child is found.
      return new ActivityListDetailBinding((LinearLayout) rootView, buttonAddLastScanned,
          buttonAddManualHeader, buttonBack, buttonExport, buttonScanner, editTextSearch,
          layoutEmptyChips, recyclerViewChips, textViewChipCount, textViewLastModified, textViewListName,
          textViewStats);
    }
    // Only reachable by break; getResourceName converts the stored id into its full resource name,
    // such as package:id/textViewStats, for the message.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
