/*
 * Backs an expandable list built from the AppPermissionsModel list passed in. Group positions
 * index the list directly and each group has a single child that shows the permission's
 * description. getGroupView picks the shield's color from the protection level and the arrow from
 * the expanded state. Rows are recycled, so every field is set again on each bind.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;
import com.quavitec.privacy.models.containers.AppPermissionsModel;

import java.util.ArrayList;

/**
 * One group per requested permission (icon, name and a risk mark), with the permission's
 * description as its only child. The list arrives sorted by protection level, riskiest first.
 */
public class AppPermissionsExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Level the permissions screen gives to permissions it knows nothing about.
     */
    public static final int UNKNOWN_PERMISSION_LEVEL = 5;

    public final Context mContext;
    public final ArrayList<AppPermissionsModel> mAppPermissions;
    /**
     * Loaded once here and reused on every bind instead of being resolved per row.
     */
    public final Typeface mRubikRegular;

    public AppPermissionsExpandableListAdapter(Context context, ArrayList<AppPermissionsModel> appPermissions) {
        mContext = context;
        mAppPermissions = appPermissions;
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public int getGroupCount() {
        return mAppPermissions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always exactly one child, the description, whatever the group.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mAppPermissions.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The description string; getChildView casts it back to String.
        return mAppPermissions.get(groupPosition).getPermissionDescription();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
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
        // A recycled row keeps the previous group's icon, text and colors, so each of them is set
        // below on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_group_app_permission, parent, false);
        }
        AppPermissionsModel permission = mAppPermissions.get(groupPosition);
        ImageView iconView = convertView.findViewById(R.id.image_permissionIcon);
        TextView nameView = convertView.findViewById(R.id.text_permissionName);
        ImageView riskView = convertView.findViewById(R.id.image_permissionRisk);
        ImageView expandView = convertView.findViewById(R.id.image_expandCollapse);

        iconView.setImageDrawable(permission.getPermissionIcon());
        nameView.setTypeface(mRubikRegular);
        nameView.setText(permission.getPermissionName());
        // Dangerous permissions carry Integer.MAX_VALUE, unknown ones UNKNOWN_PERMISSION_LEVEL.
        int riskColor;
        // Only an exact match picks red or amber; every other level, for example 0 or 2, is shown
        // as low risk.
        if (permission.getPermissionProtectionLevel() == Integer.MAX_VALUE) {
            riskColor = R.color.high_risk_color;
        } else if (permission.getPermissionProtectionLevel() == UNKNOWN_PERMISSION_LEVEL) {
            riskColor = R.color.medium_risk_color;
        } else {
            riskColor = R.color.low_risk_color;
        }
        riskView.setImageResource(R.drawable.ic_shield_black_24dp);
        // The shield drawable is tinted, so one icon serves all three risk levels.
        riskView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), riskColor, null));
        // Set on each bind, since a recycled row may come from a group in the other state.
        expandView.setImageResource(isExpanded ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_child_permission_text, parent, false);
        }
        TextView descriptionView = convertView.findViewById(R.id.text_permissionDescription);
        descriptionView.setTypeface(mRubikRegular);
        descriptionView.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Description rows don't respond to selection.
        return false;
    }
}
