/*
 * Backs a read-only expandable list from a category-to-destinations TreeMap. The constructor
 * snapshots the keys in their sorted order, and each group position picks a name from that
 * snapshot, then looks up its destination list in the map. A group row shows the name with its
 * child count and switches background colors and arrow with its expanded state. A child row shows
 * a destination address and its blocked-attempt count.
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
import com.quavitec.privacy.models.containers.AppConnectionsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Read-only summary: groups are tracker categories in TreeMap order, children are the blocked
 * destinations of each category with their merged attempt counts.
 */
public class CategorizedSummaryAdapter extends BaseExpandableListAdapter {

    public final Context mContext;
    /**
     * Read on each bind, not copied; the lists it holds are what the children show.
     */
    public final TreeMap<String, List<AppConnectionsModel>> mCategorisedConnections;
    /**
     * Group position i is the i-th key in the TreeMap's natural order, for example "Ads" at 0 and
     * "Analytics" at 1.
     */
    public final List<String> mCategoryNames;
    public final Typeface mRubikRegular;

    public CategorizedSummaryAdapter(Context context, TreeMap<String, List<AppConnectionsModel>> categorisedConnections) {
        mContext = context;
        mCategorisedConnections = categorisedConnections;
        // Snapshot of the keys, so group positions stay in the map's sort order.
        mCategoryNames = new ArrayList<>(categorisedConnections.keySet());
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public int getGroupCount() {
        return mCategoryNames.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of that category's destination list.
        return mCategorisedConnections.get(mCategoryNames.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mCategoryNames.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mCategorisedConnections.get(mCategoryNames.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids, so hasStableIds returns false.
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
        if (convertView == null) {
            // Rows are recycled, so text, both backgrounds and the arrow are set again on each
            // bind.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_group_app_connections, parent, false);
        }
        TextView categoryName = convertView.findViewById(R.id.text_categoryName);
        ImageView upDownImage = convertView.findViewById(R.id.image_upDownImage);
        RelativeLayout rootRL = convertView.findViewById(R.id.rootConnectionsBg);
        RelativeLayout groupRL = convertView.findViewById(R.id.appConnectionsbgRL);

        String name = (String) getGroup(groupPosition);
        categoryName.setTypeface(mRubikRegular);
        // For example "Advertising (3)" when three destinations were blocked in that category.
        categoryName.setText(name + " (" + getChildrenCount(groupPosition) + ")");
        // Both branches set every color and the arrow, so a recycled row never keeps the other
        // state's look.
        if (isExpanded) {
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
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_child_categorized_summary, parent, false);
        }
        // Each child is one AppConnectionsModel from the category's list.
        AppConnectionsModel connection = (AppConnectionsModel) getChild(groupPosition, childPosition);
        TextView urlText = convertView.findViewById(R.id.text_url);
        TextView attemptsText = convertView.findViewById(R.id.text_attemptsBlocked);
        urlText.setTypeface(mRubikRegular);
        attemptsText.setTypeface(mRubikRegular);
        urlText.setText(connection.daddr);
        // Converted to a String first, since setText with an int would be read as a string
        // resource id.
        attemptsText.setText(String.valueOf(connection.attemptsBlocked));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Summary rows don't respond to selection.
        return false;
    }
}
