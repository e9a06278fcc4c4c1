/*
 * Shows an app's network connections in an expandable list, one group per key of a sorted map and
 * one child per connection with its destination address and an allow or block button. Group order
 * is copied from the map's keys once, at construction, and every group position indexes that copy.
 * When the device is subscribed, a button click flips the connection's allowed value in the
 * database, marks the app's protection level as CUSTOM in shared preferences while saving the
 * previous level under the key SecurityTabAdapter reads, posts EventBus events and reloads
 * BlockerService. The in-memory model is then updated and the list redrawn so the new icon
 * appears.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.quavitec.privacy.R;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

public class SelectedAppConnectionsAdapter extends BaseExpandableListAdapter {

    /**
     * Keyed by category name; TreeMap keeps the keys sorted, which fixes the group order.
     */
    public final TreeMap<String, List<AppConnectionsModel>> mCategorisedAppConnections;
    /**
     * A snapshot of the keys taken in the constructor; keys added to the map later are not shown.
     */
    public final List<String> mSectionHeaders;
    public final Context mContext;
    public final Typeface mRubikReuglar;

    public SelectedAppConnectionsAdapter(Context context,
            TreeMap<String, List<AppConnectionsModel>> categorisedAppConnections) {
        this.mCategorisedAppConnections = categorisedAppConnections;
        this.mContext = context;
        mSectionHeaders = new ArrayList<>(mCategorisedAppConnections.keySet());
        mRubikReuglar = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // key for the list of which the child is required
        String key = mSectionHeaders.get(groupPosition);
        return mCategorisedAppConnections.get(key).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        AppConnectionsModel appConnectionsModel =
                (AppConnectionsModel) getChild(groupPosition, childPosition);
        String childText = appConnectionsModel.daddr;

        // Reuses a recycled row when one is offered and inflates a new one only otherwise.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater
                    .inflate(R.layout.item_child_app_connections, null);
        }

        TextView txtListChild = convertView.findViewById(R.id.text_url);
        txtListChild.setTypeface(mRubikReuglar);
        ImageButton imageButtonUrl = convertView.findViewById(R.id.imageButton_urlStatus);
        int currentAllowedState = appConnectionsModel.allowed;
        // 0 means blocked and shows the red icon; any other value shows the allowed icon.
        if (currentAllowedState == 0)
            imageButtonUrl.setBackgroundResource(R.drawable.ic_do_not_disturb_alt_red_24dp);
        else imageButtonUrl.setBackgroundResource(R.drawable.ic_liveview_url_allowed);

        txtListChild.setText(childText);
        imageButtonUrl.setOnClickListener(v -> {
            if (Utils.isDeviceSubscribed(mContext)) {
                int newAllowedValue;
                // The state is read from the model at click time, not captured at bind time, so
                // repeated clicks keep toggling correctly.
                int currentAllowedStatus = appConnectionsModel.allowed;
                String destinationIP = appConnectionsModel.daddr;
                String appUid = appConnectionsModel.uid;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                prefs.edit()
                        .putString("CUSTOM_URL_AVAILABLE" + destinationIP, "CUSTOM")
                        .apply();
                // 1 becomes 0 and any other value becomes 1, e.g. a blocked 0 turns into an
                // allowed 1.
                newAllowedValue = currentAllowedStatus == 1 ? 0 : 1;
                DatabaseHelper.getInstance(mContext).updateAccessReq(appUid, destinationIP,
                        newAllowedValue);
                prefs.edit()
                        .putBoolean("CUSTOM_URL_AVAILABLE", true)
                        .apply();
                // The current level is read before it is overwritten with CUSTOM, so the first
                // toggle saves the earlier level, e.g. STANDARD, as the recent one; a later toggle
                // reads CUSTOM and stores that.
                String protectionLevel = prefs.getString(
                        "APP_PROTECTION_LEVEL_" + appUid, "STANDARD");
                prefs.edit()
                        .putString("APP_PROTECTION_LEVEL_" + appUid, "CUSTOM")
                        .apply();
                prefs.edit()
                        .putString("RECENT_APP_LEVEL_PROTECTION" + appUid,
                                protectionLevel)
                        .apply();

                // The events and the service reload come after the database and preference writes,
                // so whatever they trigger runs after the new state has been stored.
                EventBus.getDefault()
                        .post(new FragmentToActivityEvent("updateDialogActivity"));
                BlockerService.reload("allow host", mContext,
                        SelectedAppConnectionsAdapter.class.getSimpleName() + " 152");
                EventBus.getDefault()
                        .post(new FragmentToServiceEvent("UPDATE_MAP_IP_FILTERS",
                                destinationIP));
                // Updating the model in place lets the redraw show the new icon without reloading
                // data.
                appConnectionsModel.allowed = newAllowedValue;
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // key for the list of which the child is required
        String key = mSectionHeaders.get(groupPosition);
        return mCategorisedAppConnections.get(key).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mSectionHeaders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // total number of category headers
        return mSectionHeaders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater
                    .inflate(R.layout.item_group_app_connections, null);
        }
        TextView lblListHeader = convertView.findViewById(R.id.text_categoryName);
        ImageView imageViewGroup = convertView.findViewById(R.id.image_upDownImage);
        RelativeLayout rootRL = convertView.findViewById(R.id.rootConnectionsBg);
        RelativeLayout appRL = convertView.findViewById(R.id.appConnectionsbgRL);

        lblListHeader.setTypeface(mRubikReuglar);
        lblListHeader.setText(headerTitle);

        // Expanded groups get the connections background and the expand-more icon; collapsed ones
        // get the security background on both layouts and the right arrow.
        if (isExpanded) {
            rootRL.setBackgroundColor(
                    mContext.getResources().getColor(R.color.app_connections_bg));
            appRL.setBackgroundColor(mContext.getResources().getColor(R.color.grey));
            GeneratedOutlineSupport.outline22(mContext, R.drawable.ic_expand_more_black_24dp, null,
                    imageViewGroup);
        } else {
            rootRL.setBackgroundColor(
                    mContext.getResources().getColor(R.color.security_bg_color));
            appRL.setBackgroundColor(
                    mContext.getResources().getColor(R.color.security_bg_color));
            GeneratedOutlineSupport.outline22(mContext,
                    R.drawable.ic_keyboard_arrow_right_black_24dp, null, imageViewGroup);
        }
        return convertView;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

        // Only passes the call to the base class.
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public boolean hasStableIds() {
        // False because group and child ids are positions, not identities.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list deliver clicks on child rows.
        return true;
    }

}
