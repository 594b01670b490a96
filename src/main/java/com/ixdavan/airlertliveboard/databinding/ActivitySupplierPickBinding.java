/*
 * Wraps the activity_supplier_pick layout, whose root is a ScrollView, in a holder with one typed
 * field per named child view. Both inflate overloads build the view tree and then hand it to bind,
 * and bind can also be called on a view tree that is already inflated. bind looks up nine children
 * by id in a fixed order and builds the holder only when all of them are found. If one is missing,
 * it throws a NullPointerException naming the first id it could not find. All fields are final, so
 * a binding always points at the tree it was built from.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivitySupplierPickBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAccept;

  @NonNull
  public final MaterialButton btnSkip;

  @NonNull
  public final TextInputEditText inputSupplier;

  @NonNull
  public final TextInputLayout inputSupplierLayout;

  /**
   * Only the container is bound here; nothing in this class adds rows to it, so whatever fills it
   * works on this LinearLayout directly.
   */
  @NonNull
  public final LinearLayout matchList;

  @NonNull
  public final TextView resolvedName;

  @NonNull
  public final TextView supplierPickHelp;

  @NonNull
  public final ImageView supplierPickLogo;

  @NonNull
  public final TextView supplierPickTitle;

  /**
   * Private, so the only way to get an instance is through bind, which passes in views it has
   * already checked for null.
   */
  private ActivitySupplierPickBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnAccept,
      @NonNull MaterialButton btnSkip, @NonNull TextInputEditText inputSupplier,
      @NonNull TextInputLayout inputSupplierLayout, @NonNull LinearLayout matchList,
      @NonNull TextView resolvedName, @NonNull TextView supplierPickHelp,
      @NonNull ImageView supplierPickLogo, @NonNull TextView supplierPickTitle) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnSkip = btnSkip;
    this.inputSupplier = inputSupplier;
    this.inputSupplierLayout = inputSupplierLayout;
    this.matchList = matchList;
    this.resolvedName = resolvedName;
    this.supplierPickHelp = supplierPickHelp;
    this.supplierPickLogo = supplierPickLogo;
    this.supplierPickTitle = supplierPickTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySupplierPickBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with no parent and no attaching, so the root gets no
    // layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySupplierPickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies layout parameters;
    // attaching is done by the explicit addView below. When attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.activity_supplier_pick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySupplierPickBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id of the lookup
    // that failed, which is what the error message reports.
    int id;
    // Each failed lookup breaks out of this block to the throw below, so the constructor runs only
    // when all nine children exist; if both btnSkip and matchList are absent, only btnSkip is
    // reported because it is checked first.
    missingId: {
      id = R.id.btnAccept;
      MaterialButton btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnSkip;
      MaterialButton btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      id = R.id.inputSupplier;
      TextInputEditText inputSupplier = ViewBindings.findChildViewById(rootView, id);
      if (inputSupplier == null) {
        break missingId;
      }

      id = R.id.inputSupplierLayout;
      TextInputLayout inputSupplierLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputSupplierLayout == null) {
        break missingId;
      }

      id = R.id.matchList;
      LinearLayout matchList = ViewBindings.findChildViewById(rootView, id);
      if (matchList == null) {
        break missingId;
      }

      id = R.id.resolvedName;
      TextView resolvedName = ViewBindings.findChildViewById(rootView, id);
      if (resolvedName == null) {
        break missingId;
      }

      id = R.id.supplierPickHelp;
      TextView supplierPickHelp = ViewBindings.findChildViewById(rootView, id);
      if (supplierPickHelp == null) {
        break missingId;
      }

      id = R.id.supplierPickLogo;
      ImageView supplierPickLogo = ViewBindings.findChildViewById(rootView, id);
      if (supplierPickLogo == null) {
        break missingId;
      }

      id = R.id.supplierPickTitle;
      TextView supplierPickTitle = ViewBindings.findChildViewById(rootView, id);
      if (supplierPickTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; a different root type fails here with a
      // ClassCastException, even though every child lookup passed.
      return new ActivitySupplierPickBinding((ScrollView) rootView, btnAccept, btnSkip,
          inputSupplier, inputSupplierLayout, matchList, resolvedName, supplierPickHelp,
          supplierPickLogo, supplierPickTitle);
    }
    // Turns the numeric id into its resource name so the exception names the missing view instead
    // of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
