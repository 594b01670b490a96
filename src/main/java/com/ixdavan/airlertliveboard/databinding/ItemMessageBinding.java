/*
 * Wraps the item_message layout, a LinearLayout root with four TextViews for hub name, body, meta
 * line and severity, in a holder with typed fields. Either inflate overload builds the view tree
 * and passes it to bind, or bind can wrap a view tree that already exists. bind constructs the
 * holder only when all four text views are found below the root. Otherwise it throws a
 * NullPointerException with the first missing id's resource name.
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

public final class ItemMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView hubName;

  @NonNull
  public final TextView messageBody;

  @NonNull
  public final TextView metaLine;

  @NonNull
  public final TextView severity;

  private ItemMessageBinding(@NonNull LinearLayout rootView, @NonNull TextView hubName,
      @NonNull TextView messageBody, @NonNull TextView metaLine, @NonNull TextView severity) {
    this.rootView = rootView;
    this.hubName = hubName;
    this.messageBody = messageBody;
    this.metaLine = metaLine;
    this.severity = severity;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so a caller that needs the item placed in a
    // list container should use the three-argument form.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while attach stays false lets it supply layout parameters without
    // attaching the view; addView attaches it only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order hubName, messageBody, metaLine, severity, and the first null one
    // breaks to the throw below.
    missingId: {
      id = R.id.hubName;
      TextView hubName = ViewBindings.findChildViewById(rootView, id);
      if (hubName == null) {
        break missingId;
      }

      id = R.id.messageBody;
      TextView messageBody = ViewBindings.findChildViewById(rootView, id);
      if (messageBody == null) {
        break missingId;
      }

      id = R.id.metaLine;
      TextView metaLine = ViewBindings.findChildViewById(rootView, id);
      if (metaLine == null) {
        break missingId;
      }

      id = R.id.severity;
      TextView severity = ViewBindings.findChildViewById(rootView, id);
      if (severity == null) {
        break missingId;
      }

      // The root is cast to LinearLayout to match the declared root type; a layout with another
      // root type fails here with a ClassCastException.
      return new ItemMessageBinding((LinearLayout) rootView, hubName, messageBody, metaLine,
          severity);
    }
    // Resolves the failed id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
