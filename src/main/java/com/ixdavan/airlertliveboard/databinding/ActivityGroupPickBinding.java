/*
 * Inflates activity_group_pick or binds an existing copy, finding a LinearLayout and a CheckBox
 * under its ScrollView root. Only the LinearLayout container itself is bound; its children get no
 * fields here. bind is the only route to the private constructor, and it throws rather than return
 * a binding with a missing view.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;

public final class ActivityGroupPickBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout groupPickList;

  @NonNull
  public final CheckBox groupPickUseFp;

  private ActivityGroupPickBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout groupPickList, @NonNull CheckBox groupPickUseFp) {
    this.rootView = rootView;
    this.groupPickList = groupPickList;
    this.groupPickUseFp = groupPickUseFp;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupPickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupPickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching is left to the addView call, which
    // requires parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_group_pick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupPickBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error.
    int id;
    missingId: {
      id = R.id.groupPickList;
      LinearLayout groupPickList = ViewBindings.findChildViewById(rootView, id);
      if (groupPickList == null) {
        break missingId;
      }

      // Reached only when groupPickList was found; otherwise the error reports groupPickList and
      // this id is never looked up.
      id = R.id.groupPickUseFp;
      CheckBox groupPickUseFp = ViewBindings.findChildViewById(rootView, id);
      if (groupPickUseFp == null) {
        break missingId;
      }

      // The cast requires the passed root to be a ScrollView; any other type throws
      // ClassCastException after both children were found.
      return new ActivityGroupPickBinding((ScrollView) rootView, groupPickList, groupPickUseFp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
