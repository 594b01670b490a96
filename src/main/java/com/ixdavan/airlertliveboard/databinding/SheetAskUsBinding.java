/*
 * Wraps the sheet_ask_us layout, whose root is a ScrollView, in a holder with typed fields for its
 * nine named children. These are three text views, two EditTexts, and four MaterialButtons, three
 * of which have chip-style ids. The inflate overloads build the view tree and hand it to bind.
 * bind looks up each child by id in declaration order and builds the holder only if all nine are
 * found. Otherwise it throws a NullPointerException naming the first id that is absent.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;
import com.google.android.material.button.MaterialButton;

public final class SheetAskUsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView askDisclosureBody;

  @NonNull
  public final TextView askDisclosureToggle;

  /**
   * A plain EditText rather than a Material text field, so any hint or error display comes from
   * the layout, not from a wrapping TextInputLayout.
   */
  @NonNull
  public final EditText askQuestion;

  @NonNull
  public final EditText askReply;

  @NonNull
  public final TextView askTradeNote;

  @NonNull
  public final MaterialButton btnAskSend;

  /**
   * chipHelp, chipProduct and chipTrade are typed as MaterialButton; the lookup call is generic,
   * so a view of another class under these ids fails with a ClassCastException at the assignment
   * in bind.
   */
  @NonNull
  public final MaterialButton chipHelp;

  @NonNull
  public final MaterialButton chipProduct;

  @NonNull
  public final MaterialButton chipTrade;

  /**
   * Private; bind is the only caller and passes only views it has found.
   */
  private SheetAskUsBinding(@NonNull ScrollView rootView, @NonNull TextView askDisclosureBody,
      @NonNull TextView askDisclosureToggle, @NonNull EditText askQuestion,
      @NonNull EditText askReply, @NonNull TextView askTradeNote, @NonNull MaterialButton btnAskSend,
      @NonNull MaterialButton chipHelp, @NonNull MaterialButton chipProduct,
      @NonNull MaterialButton chipTrade) {
    this.rootView = rootView;
    this.askDisclosureBody = askDisclosureBody;
    this.askDisclosureToggle = askDisclosureToggle;
    this.askQuestion = askQuestion;
    this.askReply = askReply;
    this.askTradeNote = askTradeNote;
    this.btnAskSend = btnAskSend;
    this.chipHelp = chipHelp;
    this.chipProduct = chipProduct;
    this.chipTrade = chipTrade;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAskUsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAskUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only supplies layout parameters; addView attaches
    // the sheet only when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_ask_us, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAskUsBinding bind(@NonNull View rootView) {
    int id;
    // A break from any failed lookup skips the constructor and goes to the throw, so a partly
    // built binding is never returned.
    missingId: {
      id = R.id.askDisclosureBody;
      TextView askDisclosureBody = ViewBindings.findChildViewById(rootView, id);
      if (askDisclosureBody == null) {
        break missingId;
      }

      id = R.id.askDisclosureToggle;
      TextView askDisclosureToggle = ViewBindings.findChildViewById(rootView, id);
      if (askDisclosureToggle == null) {
        break missingId;
      }

      id = R.id.askQuestion;
      EditText askQuestion = ViewBindings.findChildViewById(rootView, id);
      if (askQuestion == null) {
        break missingId;
      }

      id = R.id.askReply;
      EditText askReply = ViewBindings.findChildViewById(rootView, id);
      if (askReply == null) {
        break missingId;
      }

      id = R.id.askTradeNote;
      TextView askTradeNote = ViewBindings.findChildViewById(rootView, id);
      if (askTradeNote == null) {
        break missingId;
      }

      id = R.id.btnAskSend;
      MaterialButton btnAskSend = ViewBindings.findChildViewById(rootView, id);
      if (btnAskSend == null) {
        break missingId;
      }

      id = R.id.chipHelp;
      MaterialButton chipHelp = ViewBindings.findChildViewById(rootView, id);
      if (chipHelp == null) {
        break missingId;
      }

      id = R.id.chipProduct;
      MaterialButton chipProduct = ViewBindings.findChildViewById(rootView, id);
      if (chipProduct == null) {
        break missingId;
      }

      id = R.id.chipTrade;
      MaterialButton chipTrade = ViewBindings.findChildViewById(rootView, id);
      if (chipTrade == null) {
        break missingId;
      }

      // The cast requires the sheet's root to be a ScrollView; any other root throws a
      // ClassCastException here.
      return new SheetAskUsBinding((ScrollView) rootView, askDisclosureBody, askDisclosureToggle,
          askQuestion, askReply, askTradeNote, btnAskSend, chipHelp, chipProduct, chipTrade);
    }
    // The id left over from the failed lookup is turned into its resource name so the message
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
