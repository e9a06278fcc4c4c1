/*
 * Feeds an expandable list whose groups are the keys of a sorted TreeMap, used as package names
 * for name and icon lookup, and whose children are AppConnectionsModel entries with a custom URL
 * setting. Groups and children are found by position by converting the key set to an array, so
 * group i is the i-th key in ascending order. Deleting a child resets its custom URL record
 * through DatabaseHelper, clears preference keys when no custom records remain for the uid or at
 * all, and posts an AdapterToFragmentEvent. The adapter never edits the map itself; refreshed data
 * must come from whoever receives that event.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

public class CustomizedURLSettingsAdapter extends BaseExpandableListAdapter {

    public static String TAG = CustomizedURLSettingsAdapter.class.getName();
    public final Typeface rubikRegular;
    public final Context mContext;
    /**
     * Held by reference. Because TreeMap keeps its keys sorted, the position-to-key mapping stays
     * the same between calls as long as the map is not changed.
     */
    public final TreeMap<String, List<AppConnectionsModel>> categorisedAppsWithCustomURL;

    public CustomizedURLSettingsAdapter(Context context, TreeMap<String, List<AppConnectionsModel>> categorisedAppsWithCustomURL) {
        mContext = context;
        this.categorisedAppsWithCustomURL = categorisedAppsWithCustomURL;
        int dimen = 38;

        Util.dips2pixels(dimen, context);
        rubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public Object getChild(int lstPosn, int expanded_ListPosition) {
        // Copies the key set to an array on each call, so each lookup costs time proportional to
        // the number of groups; an index outside the array throws.
        Object[] map = categorisedAppsWithCustomURL.keySet().toArray();
        String keyValue = map[lstPosn].toString();

        return categorisedAppsWithCustomURL.get(keyValue).get(expanded_ListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expanded_ListPosition) {
        return 1;
    }

    @Override
    public View getChildView(int lstPosn, final int expanded_ListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Inflates only when there is no recycled view; a reused view keeps its old text and
        // listener until they are overwritten below.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_child_customized_url_settings, null);

        }
        Object[] map = categorisedAppsWithCustomURL.keySet().toArray();
        String keyValue = map[lstPosn].toString();

        TextView urlNameTextView = convertView.findViewById(R.id.text_url);
        ImageButton deleteImageButton = convertView.findViewById(R.id.imageButton_delete);

        // Looks up the child by group key and child index, the same way getChild does.
        final AppConnectionsModel appConnectionModel = categorisedAppsWithCustomURL.get(keyValue).get(expanded_ListPosition);

        urlNameTextView.setText(appConnectionModel.daddr);

        // The listener is replaced on every bind, so a recycled button always acts on the child
        // currently shown.
        deleteImageButton.setOnClickListener(v -> {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
            // uid is held as a String and parsed here; a non-numeric uid would throw
            // NumberFormatException.
            databaseHelper.resetCustomUrlChangeIfPresent(Integer.parseInt(appConnectionModel.uid), appConnectionModel.daddr);

            // App-level keys are cleared only when no custom records remain for this uid, so
            // deleting one of several URLs keeps them.
            if (databaseHelper.getAccessCustomRecordsForUID(appConnectionModel.uid) == 0L) {
                prefs.edit().remove("APP_PROTECTION_LEVEL_" + appConnectionModel.uid).apply();
                prefs.edit().remove("CUSTOM_URL_AVAILABLE" + appConnectionModel.daddr).apply();
                prefs.edit().remove("CUSTOM_URL_AVAILABLE" + appConnectionModel.uid).apply();
            }

            Cursor cursor = null;
            try {
                cursor = databaseHelper.getAccessCustomRecordsByDescTime(true, 0, 0);
                if (cursor != null) {
                    // If no custom record remains anywhere, the global CUSTOM_URL_AVAILABLE flag
                    // is removed as well.
                    boolean hasRecord = cursor.moveToNext();
                    if (!hasRecord) {
                        prefs.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if moveToNext throws.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The list refreshes only through this event, because the map backing the adapter is
            // left unchanged here.
            EventBus.getDefault().post(new AdapterToFragmentEvent("urlSettingsUpdated"));
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Returns 0 for an empty map instead of indexing into an empty key array.
        if (categorisedAppsWithCustomURL.size() > 0) {
            Object[] map = categorisedAppsWithCustomURL.keySet().toArray();
            String keyValue = map[listPosition].toString();

            return categorisedAppsWithCustomURL.get(keyValue).size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int listPosition) {
        Object[] objects = categorisedAppsWithCustomURL.keySet().toArray();
        return objects[listPosition];
    }

    @Override
    public long getGroupId(int listPosition) {
        // The group id is just its position, so it changes whenever keys are added or removed
        // ahead of it.
        return listPosition;
    }

    @Override
    public int getGroupCount() {
        return categorisedAppsWithCustomURL.size();
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String applicationPackageName;
        Object[] objects = categorisedAppsWithCustomURL.keySet().toArray();
        applicationPackageName = objects[listPosition].toString();

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_group_customized_url_settings, null);
        }

        ImageView appIconImageView = convertView.findViewById(R.id.image_appIcon);
        TextView appNameTextView = convertView.findViewById(R.id.text_appName);
        ImageView expandCollapseImageView = convertView.findViewById(R.id.image_expandCollapse);

        // The arrow reflects the current expanded state on every bind, since recycled group views
        // may come from a group in the other state.
        expandCollapseImageView.setImageResource(isExpanded ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        appNameTextView.setTypeface(rubikRegular);

        appNameTextView.setText(RedmorphUtils.getAppName(applicationPackageName, mContext));

        boolean content = false;

        // A null key gets the placeholder icon and skips the package manager lookup.
        if (applicationPackageName == null) {
            SentinelHelper.setImageDrawable(mContext, null, appIconImageView);
            content = true;
        }

        if (!content) {
            try {
                // If the package is not installed, the icon view is cleared.
                Drawable icon = mContext.getPackageManager().getApplicationIcon(applicationPackageName);
                SentinelHelper.setImageDrawable(mContext, icon, appIconImageView);
            } catch (PackageManager.NameNotFoundException e) {
                SentinelHelper.setImageDrawable(mContext, null, appIconImageView);
                e.printStackTrace();
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are derived from positions or constants rather than from the data, so they are
        // reported as unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expanded_ListPosition) {
        // Every child reports itself as selectable.
        return true;
    }
}
