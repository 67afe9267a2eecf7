/*
 * Gives typed access to the root LinearLayout of the list layout and its four required children:
 * two buttons, the empty-state layout and the RecyclerView. Both inflate() overloads go through
 * bind(), which resolves the children by id one at a time and stops at the first that is missing.
 */
package com.garlezo.app.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garlezo.app.R;

/** View binding for {@code activity_list.xml}. */
public final class ActivityListBinding {
  private final LinearLayout rootView;

  public final Button buttonBack;

  public final Button buttonCreateList;

  public final LinearLayout layoutEmptyState;

  public final RecyclerView recyclerViewLists;

  private ActivityListBinding(LinearLayout rootView, Button buttonBack,
      Button buttonCreateList, LinearLayout layoutEmptyState,
      RecyclerView recyclerViewLists) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonCreateList = buttonCreateList;
    this.layoutEmptyState = layoutEmptyState;
    this.recyclerViewLists = recyclerViewLists;
  }

  /**
   * getRootView() and getRoot() return the same LinearLayout; only the declared return type
   * differs.
   */
  public LinearLayout getRootView() {
    return rootView;
  }

  public View getRoot() {
    return rootView;
  }

  public static ActivityListBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityListBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches; when attachToParent is true the root is added to parent
    // afterwards, which requires a non-null parent, and the binding wraps the inflated root either
    // way.
    View root = inflater.inflate(R.layout.activity_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityListBinding bind(View rootView) {
    int id = R.id.buttonBack;
    missingId: {
      Button buttonBack = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonCreateList;
      Button buttonCreateList = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonCreateList == null) {
        break missingId;
      }

      id = R.id.layoutEmptyState;
      LinearLayout layoutEmptyState = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutEmptyState == null) {
        break missingId;
      }

      id = R.id.recyclerViewLists;
      RecyclerView recyclerViewLists = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewLists == null) {
        break missingId;
      }

      return new ActivityListBinding((LinearLayout) rootView, buttonBack, buttonCreateList,
          layoutEmptyState, recyclerViewLists);
    }
    // Reached only through a break; id then names the child whose lookup came back null, and
    // getResourceName turns it into a readable package:type/entry name for the message.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
