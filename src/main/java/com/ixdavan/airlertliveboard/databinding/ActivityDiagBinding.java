/*
 * Inflates the activity_diag layout or wraps one already inflated, then finds six MaterialButtons
 * and two TextViews under its ScrollView root and keeps them in final fields. Both inflate
 * overloads end in bind, and bind is the only way to reach the private constructor. So an instance
 * exists only when every lookup succeeded. If any view is absent, bind throws a
 * NullPointerException naming the first missing id instead of returning a partial binding.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityDiagBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows ViewBinding's View return type to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBackLive;

  @NonNull
  public final MaterialButton btnChangeSupplier;

  @NonNull
  public final MaterialButton btnCheckUpdate;

  @NonNull
  public final MaterialButton btnDeleteAccount;

  @NonNull
  public final MaterialButton btnRefreshDiag;

  @NonNull
  public final MaterialButton btnTheme;

  @NonNull
  public final TextView diagBody;

  @NonNull
  public final TextView diagPoweredBy;

  /**
   * Private: bind passes only views it has already checked for null, which is what backs the
   * NonNull marks on the public fields.
   */
  private ActivityDiagBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnBackLive,
      @NonNull MaterialButton btnChangeSupplier, @NonNull MaterialButton btnCheckUpdate,
      @NonNull MaterialButton btnDeleteAccount, @NonNull MaterialButton btnRefreshDiag,
      @NonNull MaterialButton btnTheme, @NonNull TextView diagBody,
      @NonNull TextView diagPoweredBy) {
    this.rootView = rootView;
    this.btnBackLive = btnBackLive;
    this.btnChangeSupplier = btnChangeSupplier;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnRefreshDiag = btnRefreshDiag;
    this.btnTheme = btnTheme;
    this.diagBody = diagBody;
    this.diagPoweredBy = diagPoweredBy;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiagBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root gets no layout params from a container and is not attached; the
    // caller must place getRoot() in the view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the inflater build the root's layout
    // params for that parent without adding it. Attaching is done by hand below, so attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_diag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDiagBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error.
    int id;
    missingId: {
      // Views are checked in this fixed order, so when several are missing the error names the
      // earliest: with btnCheckUpdate and btnTheme both absent, the message cites btnCheckUpdate.
      id = R.id.btnBackLive;
      MaterialButton btnBackLive = ViewBindings.findChildViewById(rootView, id);
      if (btnBackLive == null) {
        break missingId;
      }

      id = R.id.btnChangeSupplier;
      MaterialButton btnChangeSupplier = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeSupplier == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdate;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnDeleteAccount;
      MaterialButton btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btnRefreshDiag;
      MaterialButton btnRefreshDiag = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshDiag == null) {
        break missingId;
      }

      id = R.id.btnTheme;
      MaterialButton btnTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnTheme == null) {
        break missingId;
      }

      id = R.id.diagBody;
      TextView diagBody = ViewBindings.findChildViewById(rootView, id);
      if (diagBody == null) {
        break missingId;
      }

      id = R.id.diagPoweredBy;
      TextView diagPoweredBy = ViewBindings.findChildViewById(rootView, id);
      if (diagPoweredBy == null) {
        break missingId;
      }

      // The cast assumes the given root is a ScrollView; any other root type fails here with
      // ClassCastException even when every child was found.
      return new ActivityDiagBinding((ScrollView) rootView, btnBackLive, btnChangeSupplier,
          btnCheckUpdate, btnDeleteAccount, btnRefreshDiag, btnTheme, diagBody, diagPoweredBy);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, for example
    // "com.ixdavan.airlertliveboard:id/btnTheme".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
