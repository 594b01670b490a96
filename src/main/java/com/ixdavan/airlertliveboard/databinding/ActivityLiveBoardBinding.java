/*
 * Inflates activity_live_board or binds an existing copy of it, collecting a Toolbar, a
 * SwipeRefreshLayout, a RecyclerView and two TextViews from under its CoordinatorLayout root. The
 * binding only locates views; it sets no adapter, listener or text on them. Every inflate call
 * ends in bind. bind either finds all five ids and builds the binding, or throws a
 * NullPointerException naming the first absent one.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;

public final class ActivityLiveBoardBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView messageList;

  @NonNull
  public final TextView subtitleBar;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so the only instances are those bind builds after confirming that all five views
   * exist.
   */
  private ActivityLiveBoardBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView emptyText, @NonNull RecyclerView messageList,
      @NonNull TextView subtitleBar, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.emptyText = emptyText;
    this.messageList = messageList;
    this.subtitleBar = subtitleBar;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveBoardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root stays detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveBoardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to the addView call so it happens only when requested; that call needs
    // parent to be non-null.
    View root = inflater.inflate(R.layout.activity_live_board, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveBoardBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error.
    int id;
    missingId: {
      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.messageList;
      // findChildViewById searches below rootView, so messageList need not be a direct child; it
      // could sit inside swipeRefresh, for instance, and still be found.
      RecyclerView messageList = ViewBindings.findChildViewById(rootView, id);
      if (messageList == null) {
        break missingId;
      }

      id = R.id.subtitleBar;
      TextView subtitleBar = ViewBindings.findChildViewById(rootView, id);
      if (subtitleBar == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // A root of any other type than CoordinatorLayout makes this cast throw ClassCastException,
      // after all five lookups have already succeeded.
      return new ActivityLiveBoardBinding((CoordinatorLayout) rootView, emptyText, messageList,
          subtitleBar, swipeRefresh, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
