/*
 * Exposes every view of the activity_home_wifi layout as a typed final field, so callers can reach
 * them without their own id lookups. Both inflate overloads build the view tree from that layout
 * and pass its root to bind. bind looks up eleven required child views by id, one after another.
 * It either returns a binding holding all of them or throws an exception naming the first id it
 * could not find. The fields are set only in the private constructor, which only bind calls, so a
 * binding that exists never holds a null view.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;

public final class ActivityHomeWifiBinding implements ViewBinding {

    /**
     * Kept private and returned through getRoot with the ScrollView type. bind casts the inflated
     * root to ScrollView, so a layout whose top element is some other class fails there with a
     * ClassCastException.
     */
    private final ScrollView rootView;

    public final Button btnHistory;

    public final Button btnSaveSsids;

    public final Button btnTroubleFix;

    public final LinearLayout llSsids;

    public final LinearLayout llSuggest;

    public final SwitchCompat switchHomeWifi;

    public final TextView tvHomeWifiStatus;

    public final TextView tvPresenceWhy;

    public final TextView tvSeenNow;

    public final TextView tvSuggestHead;

    public final TextView tvTrouble;

    /**
     * Only bind reaches this constructor, and only after every lookup has returned a non-null
     * view.
     */
    private ActivityHomeWifiBinding(ScrollView rootView, Button btnHistory, Button btnSaveSsids,
            Button btnTroubleFix, LinearLayout llSsids, LinearLayout llSuggest,
            SwitchCompat switchHomeWifi, TextView tvHomeWifiStatus, TextView tvPresenceWhy,
            TextView tvSeenNow, TextView tvSuggestHead, TextView tvTrouble) {
        this.rootView = rootView;
        this.btnHistory = btnHistory;
        this.btnSaveSsids = btnSaveSsids;
        this.btnTroubleFix = btnTroubleFix;
        this.llSsids = llSsids;
        this.llSuggest = llSuggest;
        this.switchHomeWifi = switchHomeWifi;
        this.tvHomeWifiStatus = tvHomeWifiStatus;
        this.tvPresenceWhy = tvPresenceWhy;
        this.tvSeenNow = tvSeenNow;
        this.tvSuggestHead = tvSuggestHead;
        this.tvTrouble = tvTrouble;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityHomeWifiBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent means the root's own layout_ attributes are not resolved against
        // any container when it is inflated.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityHomeWifiBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The false flag makes inflate return the layout root rather than the parent. The parent,
        // when given, only supplies layout params here. Attaching is left to the addView call
        // below. If attachToParent is true while parent is null, that call throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_home_wifi, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityHomeWifiBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is not found.
        int id;
        missingId: {
            // The id is stored before each lookup, so at a break it still names the view that just
            // failed. For example, if btnHistory is found but btnSaveSsids is not, the exception
            // names btnSaveSsids and no later id is looked up.
            id = R.id.btnHistory;
            Button btnHistory = ViewBindings.findChildViewById(rootView, id);
            if (btnHistory == null) {
                break missingId;
            }

            id = R.id.btnSaveSsids;
            Button btnSaveSsids = ViewBindings.findChildViewById(rootView, id);
            if (btnSaveSsids == null) {
                break missingId;
            }

            id = R.id.btnTroubleFix;
            Button btnTroubleFix = ViewBindings.findChildViewById(rootView, id);
            if (btnTroubleFix == null) {
                break missingId;
            }

            id = R.id.llSsids;
            LinearLayout llSsids = ViewBindings.findChildViewById(rootView, id);
            if (llSsids == null) {
                break missingId;
            }

            id = R.id.llSuggest;
            LinearLayout llSuggest = ViewBindings.findChildViewById(rootView, id);
            if (llSuggest == null) {
                break missingId;
            }

            id = R.id.switchHomeWifi;
            SwitchCompat switchHomeWifi = ViewBindings.findChildViewById(rootView, id);
            if (switchHomeWifi == null) {
                break missingId;
            }

            id = R.id.tvHomeWifiStatus;
            TextView tvHomeWifiStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvHomeWifiStatus == null) {
                break missingId;
            }

            id = R.id.tvPresenceWhy;
            TextView tvPresenceWhy = ViewBindings.findChildViewById(rootView, id);
            if (tvPresenceWhy == null) {
                break missingId;
            }

            id = R.id.tvSeenNow;
            TextView tvSeenNow = ViewBindings.findChildViewById(rootView, id);
            if (tvSeenNow == null) {
                break missingId;
            }

            id = R.id.tvSuggestHead;
            TextView tvSuggestHead = ViewBindings.findChildViewById(rootView, id);
            if (tvSuggestHead == null) {
                break missingId;
            }

            id = R.id.tvTrouble;
            TextView tvTrouble = ViewBindings.findChildViewById(rootView, id);
            if (tvTrouble == null) {
                break missingId;
            }

            // Reached only when all eleven lookups succeeded.
            return new ActivityHomeWifiBinding((ScrollView) rootView, btnHistory, btnSaveSsids,
                    btnTroubleFix, llSsids, llSuggest, switchHomeWifi, tvHomeWifiStatus,
                    tvPresenceWhy, tvSeenNow, tvSuggestHead, tvTrouble);
        }
        // The numeric id is turned into its resource name so that the message shows which layout
        // id is missing, not just a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
