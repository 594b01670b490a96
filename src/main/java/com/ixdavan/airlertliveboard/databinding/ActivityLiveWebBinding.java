/*
 * Exposes the thirty-one views of the activity_live_web layout as typed final fields, with a
 * CoordinatorLayout as the root. Callers get an instance from inflate, which builds the tree from
 * the layout, or from bind when they already hold a root view. bind looks each id up in
 * alphabetical order and stops at the first one not found, throwing with its resource name.
 * Otherwise it passes every view to the private constructor. A binding therefore exists only when
 * the layout held every view listed, each of a class the matching field can hold.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;
import com.ixdavan.airlertliveboard.ui.AirlertLogoBadgeView;

public final class ActivityLiveWebBinding implements ViewBinding {

    /**
     * Returned by getRoot. bind casts the root view to CoordinatorLayout, so a layout with a
     * different top element fails with a ClassCastException rather than the missing-view
     * exception.
     */
    private final CoordinatorLayout rootView;

    public final TextView alertsMissedBar;

    public final FrameLayout boardFrame;

    public final TextView brandTitle;

    /**
     * Several btn-named fields are typed TextView rather than Button. The lookup result is cast to
     * the field type on assignment, so the layout element may be a TextView or any subclass of it,
     * such as Button. An unrelated class would fail with a ClassCastException.
     */
    public final TextView btnArcStatus;

    public final TextView btnHealthReport;

    public final TextView btnHomeWifi;

    public final ImageButton btnMenu;

    public final TextView btnOfflineBoard;

    public final TextView btnOfflineMsgCentre;

    public final TextView btnOfflineRetry;

    public final TextView btnOfflineSettings;

    public final TextView btnOfflineShield;

    public final TextView btnReturnBoard;

    /**
     * Typed with the app's own view class, so the layout element under this id must be that class
     * or a subclass for the cast in bind to succeed.
     */
    public final AirlertLogoBadgeView logoBadge;

    public final TextView offlineAccount;

    public final TextView offlineEmpty;

    public final RecyclerView offlineList;

    public final TextView offlineNoticeBar;

    public final LinearLayout offlinePanel;

    public final TextView offlineStrip;

    public final TextView offlineSubtitle;

    public final TextView offlineSummary;

    public final TextView offlineTitle;

    public final ProgressBar progress;

    public final TextView simpleLoading;

    public final TextView snapshotHint;

    public final ImageView snapshotImage;

    public final FrameLayout snapshotOverlay;

    public final LinearLayout statusBar;

    public final TextView statusText;

    public final WebView webView;

    /**
     * Private, so every instance comes from bind. Each argument is a view already found under the
     * root.
     */
    private ActivityLiveWebBinding(CoordinatorLayout rootView, TextView alertsMissedBar,
            FrameLayout boardFrame, TextView brandTitle, TextView btnArcStatus,
            TextView btnHealthReport, TextView btnHomeWifi, ImageButton btnMenu,
            TextView btnOfflineBoard, TextView btnOfflineMsgCentre, TextView btnOfflineRetry,
            TextView btnOfflineSettings, TextView btnOfflineShield, TextView btnReturnBoard,
            AirlertLogoBadgeView logoBadge, TextView offlineAccount, TextView offlineEmpty,
            RecyclerView offlineList, TextView offlineNoticeBar, LinearLayout offlinePanel,
            TextView offlineStrip, TextView offlineSubtitle, TextView offlineSummary,
            TextView offlineTitle, ProgressBar progress, TextView simpleLoading,
            TextView snapshotHint, ImageView snapshotImage, FrameLayout snapshotOverlay,
            LinearLayout statusBar, TextView statusText, WebView webView) {
        this.rootView = rootView;
        this.alertsMissedBar = alertsMissedBar;
        this.boardFrame = boardFrame;
        this.brandTitle = brandTitle;
        this.btnArcStatus = btnArcStatus;
        this.btnHealthReport = btnHealthReport;
        this.btnHomeWifi = btnHomeWifi;
        this.btnMenu = btnMenu;
        this.btnOfflineBoard = btnOfflineBoard;
        this.btnOfflineMsgCentre = btnOfflineMsgCentre;
        this.btnOfflineRetry = btnOfflineRetry;
        this.btnOfflineSettings = btnOfflineSettings;
        this.btnOfflineShield = btnOfflineShield;
        this.btnReturnBoard = btnReturnBoard;
        this.logoBadge = logoBadge;
        this.offlineAccount = offlineAccount;
        this.offlineEmpty = offlineEmpty;
        this.offlineList = offlineList;
        this.offlineNoticeBar = offlineNoticeBar;
        this.offlinePanel = offlinePanel;
        this.offlineStrip = offlineStrip;
        this.offlineSubtitle = offlineSubtitle;
        this.offlineSummary = offlineSummary;
        this.offlineTitle = offlineTitle;
        this.progress = progress;
        this.simpleLoading = simpleLoading;
        this.snapshotHint = snapshotHint;
        this.snapshotImage = snapshotImage;
        this.snapshotOverlay = snapshotOverlay;
        this.statusBar = statusBar;
        this.statusText = statusText;
        this.webView = webView;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLiveWebBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attaching. The root's layout_ attributes are then not
        // resolved against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLiveWebBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The false flag keeps the return value as the layout root rather than the parent. When a
        // parent is given, it still supplies layout params for the root. A null parent combined
        // with attachToParent true makes the addView below throw a NullPointerException.
        View root = inflater.inflate(R.layout.activity_live_web, parent, false);
        if (attachToParent) {
            // Attaching here rather than inside inflate lets bind receive the layout root itself.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLiveWebBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is not found.
        int id;
        missingId: {
            // Lookups follow the alphabetical order of the id names, and id is rewritten before
            // each one. If both offlineList and webView are absent, the exception names
            // offlineList, since the block is left there before webView is tried.
            id = R.id.alertsMissedBar;
            TextView alertsMissedBar = ViewBindings.findChildViewById(rootView, id);
            if (alertsMissedBar == null) {
                break missingId;
            }

            id = R.id.boardFrame;
            FrameLayout boardFrame = ViewBindings.findChildViewById(rootView, id);
            if (boardFrame == null) {
                break missingId;
            }

            id = R.id.brandTitle;
            TextView brandTitle = ViewBindings.findChildViewById(rootView, id);
            if (brandTitle == null) {
                break missingId;
            }

            id = R.id.btnArcStatus;
            // A null result jumps straight past the constructor call to the code that builds the
            // exception message. Views found earlier are simply dropped.
            TextView btnArcStatus = ViewBindings.findChildViewById(rootView, id);
            if (btnArcStatus == null) {
                break missingId;
            }

            id = R.id.btnHealthReport;
            TextView btnHealthReport = ViewBindings.findChildViewById(rootView, id);
            if (btnHealthReport == null) {
                break missingId;
            }

            id = R.id.btnHomeWifi;
            TextView btnHomeWifi = ViewBindings.findChildViewById(rootView, id);
            if (btnHomeWifi == null) {
                break missingId;
            }

            id = R.id.btnMenu;
            // The only ImageButton among the fields. The layout element for this id must be an
            // ImageButton or a subclass of it.
            ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
            if (btnMenu == null) {
                break missingId;
            }

            id = R.id.btnOfflineBoard;
            TextView btnOfflineBoard = ViewBindings.findChildViewById(rootView, id);
            if (btnOfflineBoard == null) {
                break missingId;
            }

            id = R.id.btnOfflineMsgCentre;
            TextView btnOfflineMsgCentre = ViewBindings.findChildViewById(rootView, id);
            if (btnOfflineMsgCentre == null) {
                break missingId;
            }

            id = R.id.btnOfflineRetry;
            TextView btnOfflineRetry = ViewBindings.findChildViewById(rootView, id);
            if (btnOfflineRetry == null) {
                break missingId;
            }

            id = R.id.btnOfflineSettings;
            TextView btnOfflineSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnOfflineSettings == null) {
                break missingId;
            }

            id = R.id.btnOfflineShield;
            TextView btnOfflineShield = ViewBindings.findChildViewById(rootView, id);
            if (btnOfflineShield == null) {
                break missingId;
            }

            id = R.id.btnReturnBoard;
            TextView btnReturnBoard = ViewBindings.findChildViewById(rootView, id);
            if (btnReturnBoard == null) {
                break missingId;
            }

            id = R.id.logoBadge;
            // The lookup carries no type check of its own. The cast to the custom badge class
            // happens on this assignment.
            AirlertLogoBadgeView logoBadge = ViewBindings.findChildViewById(rootView, id);
            if (logoBadge == null) {
                break missingId;
            }

            id = R.id.offlineAccount;
            TextView offlineAccount = ViewBindings.findChildViewById(rootView, id);
            if (offlineAccount == null) {
                break missingId;
            }

            id = R.id.offlineEmpty;
            TextView offlineEmpty = ViewBindings.findChildViewById(rootView, id);
            if (offlineEmpty == null) {
                break missingId;
            }

            id = R.id.offlineList;
            // Held as a RecyclerView. bind only finds it and does nothing else to it.
            RecyclerView offlineList = ViewBindings.findChildViewById(rootView, id);
            if (offlineList == null) {
                break missingId;
            }

            id = R.id.offlineNoticeBar;
            TextView offlineNoticeBar = ViewBindings.findChildViewById(rootView, id);
            if (offlineNoticeBar == null) {
                break missingId;
            }

            id = R.id.offlinePanel;
            LinearLayout offlinePanel = ViewBindings.findChildViewById(rootView, id);
            if (offlinePanel == null) {
                break missingId;
            }

            id = R.id.offlineStrip;
            TextView offlineStrip = ViewBindings.findChildViewById(rootView, id);
            if (offlineStrip == null) {
                break missingId;
            }

            id = R.id.offlineSubtitle;
            TextView offlineSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (offlineSubtitle == null) {
                break missingId;
            }

            id = R.id.offlineSummary;
            TextView offlineSummary = ViewBindings.findChildViewById(rootView, id);
            if (offlineSummary == null) {
                break missingId;
            }

            id = R.id.offlineTitle;
            TextView offlineTitle = ViewBindings.findChildViewById(rootView, id);
            if (offlineTitle == null) {
                break missingId;
            }

            id = R.id.progress;
            // Held as a ProgressBar, so a subclass in the layout is accepted as well.
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.simpleLoading;
            TextView simpleLoading = ViewBindings.findChildViewById(rootView, id);
            if (simpleLoading == null) {
                break missingId;
            }

            id = R.id.snapshotHint;
            TextView snapshotHint = ViewBindings.findChildViewById(rootView, id);
            if (snapshotHint == null) {
                break missingId;
            }

            id = R.id.snapshotImage;
            ImageView snapshotImage = ViewBindings.findChildViewById(rootView, id);
            if (snapshotImage == null) {
                break missingId;
            }

            id = R.id.snapshotOverlay;
            FrameLayout snapshotOverlay = ViewBindings.findChildViewById(rootView, id);
            if (snapshotOverlay == null) {
                break missingId;
            }

            id = R.id.statusBar;
            LinearLayout statusBar = ViewBindings.findChildViewById(rootView, id);
            if (statusBar == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.webView;
            // The last lookup. Reaching the check below means the thirty earlier views were all
            // found.
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // Reached only when no lookup returned null. The root is cast to CoordinatorLayout
            // here, after all child lookups.
            return new ActivityLiveWebBinding((CoordinatorLayout) rootView, alertsMissedBar,
                    boardFrame, brandTitle, btnArcStatus, btnHealthReport, btnHomeWifi, btnMenu,
                    btnOfflineBoard, btnOfflineMsgCentre, btnOfflineRetry, btnOfflineSettings,
                    btnOfflineShield, btnReturnBoard, logoBadge, offlineAccount, offlineEmpty,
                    offlineList, offlineNoticeBar, offlinePanel, offlineStrip, offlineSubtitle,
                    offlineSummary, offlineTitle, progress, simpleLoading, snapshotHint,
                    snapshotImage, snapshotOverlay, statusBar, statusText, webView);
        }
        // The resource name gives the message a readable id instead of an integer. The
        // NullPointerException it throws stops the caller from receiving a partly filled binding.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
