/*
 * Wraps the include_option_row layout, a LinearLayout root with two image views and two text
 * views, in a holder with typed fields. inflate builds the row, attaches it to a parent if asked,
 * and then calls bind. bind checks the four children in this order: chevron, icon, secondary text,
 * title. It throws a NullPointerException naming the first one it cannot find, and otherwise
 * returns a holder whose fields are all non-null.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;

public final class IncludeOptionRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView optionChevron;

  @NonNull
  public final ImageView optionIcon;

  @NonNull
  public final TextView optionSecondary;

  @NonNull
  public final TextView optionTitle;

  /**
   * Private, so instances come only from bind, which hands in four views it has already checked.
   */
  private IncludeOptionRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView optionChevron,
      @NonNull ImageView optionIcon, @NonNull TextView optionSecondary,
      @NonNull TextView optionTitle) {
    this.rootView = rootView;
    this.optionChevron = optionChevron;
    this.optionIcon = optionIcon;
    this.optionSecondary = optionSecondary;
    this.optionTitle = optionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeOptionRowBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row is created without layout parameters from a container and
    // without being attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeOptionRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters during inflation; the row is attached by
    // addView when attachToParent is true, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.include_option_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeOptionRowBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks to the throw after this block with id still holding the failed
    // lookup; for example, a row missing only optionTitle is reported only after the first three
    // lookups succeed.
    missingId: {
      id = R.id.optionChevron;
      ImageView optionChevron = ViewBindings.findChildViewById(rootView, id);
      if (optionChevron == null) {
        break missingId;
      }

      id = R.id.optionIcon;
      ImageView optionIcon = ViewBindings.findChildViewById(rootView, id);
      if (optionIcon == null) {
        break missingId;
      }

      id = R.id.optionSecondary;
      TextView optionSecondary = ViewBindings.findChildViewById(rootView, id);
      if (optionSecondary == null) {
        break missingId;
      }

      id = R.id.optionTitle;
      TextView optionTitle = ViewBindings.findChildViewById(rootView, id);
      if (optionTitle == null) {
        break missingId;
      }

      // The cast assumes the row's root is a LinearLayout and throws a ClassCastException if it is
      // not.
      return new IncludeOptionRowBinding((LinearLayout) rootView, optionChevron, optionIcon,
          optionSecondary, optionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
