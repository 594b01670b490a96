/*
 * Wraps the include_call_row layout, a LinearLayout root with a label TextView and a number
 * TextView, in a holder with typed fields. The layout can be inflated through either inflate
 * overload, or an existing view can be wrapped with bind. bind requires both text views to be
 * found below the root. If one is missing, it throws a NullPointerException naming the first id it
 * could not find.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;

public final class IncludeCallRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView callLabel;

  @NonNull
  public final TextView callNumber;

  /**
   * Refers to the root LinearLayout itself, the same object getRoot returns.
   */
  @NonNull
  public final LinearLayout callRow;

  private IncludeCallRowBinding(@NonNull LinearLayout rootView, @NonNull TextView callLabel,
      @NonNull TextView callNumber, @NonNull LinearLayout callRow) {
    this.rootView = rootView;
    this.callLabel = callLabel;
    this.callNumber = callNumber;
    this.callRow = callRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeCallRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeCallRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout parameters here; attaching happens through addView
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.include_call_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeCallRowBinding bind(@NonNull View rootView) {
    int id;
    // A break from this labeled block skips the constructor and goes on to the throw, with id
    // still set to the lookup that failed.
    missingId: {
      id = R.id.callLabel;
      TextView callLabel = ViewBindings.findChildViewById(rootView, id);
      if (callLabel == null) {
        break missingId;
      }

      id = R.id.callNumber;
      TextView callNumber = ViewBindings.findChildViewById(rootView, id);
      if (callNumber == null) {
        break missingId;
      }

      // The row is the root, not a child; findChildViewById does not check the root itself, so the
      // row is cast from rootView instead of being looked up by id.
      LinearLayout callRow = (LinearLayout) rootView;

      return new IncludeCallRowBinding((LinearLayout) rootView, callLabel, callNumber, callRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
