/*
 * Adapts a category-to-descriptions map to an expandable list. Group positions index a list of the
 * map's keys copied at construction, and each child lookup goes through that key into the map.
 * Group and child ids are their positions, and ids are declared unstable. Group rows switch
 * background colours and arrow with their expansion state, while children are plain text rows that
 * cannot be selected.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Groups are the permission categories in the map's insertion order; children are the plain
 * descriptions collected under each category.
 */
public class SelectedAppPermissionsAdapter extends BaseExpandableListAdapter {

    public final Context mContext;
    /**
     * Held by reference, while the key list below is a snapshot: keys added to the map later do
     * not become groups, but edits to an existing key's list do show.
     */
    public final LinkedHashMap<String, List<String>> mAppPermissions;
    public final List<String> mGroupTitles;
    public final Typeface mRubikRegular;

    public SelectedAppPermissionsAdapter(Context context, LinkedHashMap<String, List<String>> appPermissions) {
        mContext = context;
        mAppPermissions = appPermissions;
        // LinkedHashMap keeps insertion order, so group 0 is the first category put into the map.
        mGroupTitles = new ArrayList<>(appPermissions.keySet());
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public int getGroupCount() {
        return mGroupTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every key must map to a non-null list, possibly empty; the size is read from that list
        // on each call.
        return mAppPermissions.get(mGroupTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mAppPermissions.get(mGroupTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids equal positions and hasStableIds is false, so the list does not rely on ids across
        // data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled convertView skips only inflation; every view is still looked up and set
        // below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_group_app_connections, parent, false);
        }
        TextView groupTitle = convertView.findViewById(R.id.text_categoryName);
        ImageView upDownImage = convertView.findViewById(R.id.image_upDownImage);
        RelativeLayout rootRL = convertView.findViewById(R.id.rootConnectionsBg);
        RelativeLayout groupRL = convertView.findViewById(R.id.appConnectionsbgRL);

        groupTitle.setTypeface(mRubikRegular);
        groupTitle.setText((String) getGroup(groupPosition));
        // Recycled group views may come in the other state, so both branches set every view.
        if (isExpanded) {
            // Resources.getColor(int, Theme) with a null theme needs API 23 or later.
            rootRL.setBackgroundColor(mContext.getResources().getColor(R.color.app_connections_bg, null));
            groupRL.setBackgroundColor(mContext.getResources().getColor(R.color.grey, null));
            upDownImage.setImageResource(R.drawable.ic_expand_more_black_24dp);
        } else {
            rootRL.setBackgroundColor(mContext.getResources().getColor(R.color.security_bg_color, null));
            groupRL.setBackgroundColor(mContext.getResources().getColor(R.color.security_bg_color, null));
            upDownImage.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Children use their own layout; the typeface and text are set again for each recycled
        // row.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_child_permission_text, parent, false);
        }
        TextView childText = convertView.findViewById(R.id.text_permissionDescription);
        childText.setTypeface(mRubikRegular);
        childText.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are informational only, so taps on them are not reported as selections.
        return false;
    }
}
