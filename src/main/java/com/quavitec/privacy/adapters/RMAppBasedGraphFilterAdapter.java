/*
 * Binds RMAppBasedGraphFilter entries to item_graph_filter rows. Each row shows the entry's
 * applicationName and, when its packageName resolves to an installed app, that app's icon. A row
 * tap passes the bound filter object itself to the OnGraphViewItemClickListener, so the listener
 * receives the entry rather than a position.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.OnGraphViewItemClickListener;
import com.quavitec.privacy.models.containers.RMAppBasedGraphFilter;

import java.util.List;

/**
 * App choices of the live view graph filter: the presets (which carry their label as package
 * name) followed by the apps seen in the access table. A tap reports the chosen entry.
 */
public class RMAppBasedGraphFilterAdapter extends RecyclerView.Adapter<RMAppBasedGraphFilterAdapter.FilterViewHolder> {

    /**
     * Kept for the PackageManager icon lookups done at each bind.
     */
    public final Context mContext;
    /**
     * Not copied: changes to the caller's list appear only after a notify call on this adapter.
     */
    public final List<RMAppBasedGraphFilter> mFilters;
    public final OnGraphViewItemClickListener mListener;
    public final Typeface mRubikRegular;

    public RMAppBasedGraphFilterAdapter(Context context, List<RMAppBasedGraphFilter> filters, OnGraphViewItemClickListener listener) {
        mContext = context;
        mFilters = filters;
        mListener = listener;
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_graph_filter, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        RMAppBasedGraphFilter filter = mFilters.get(position);
        holder.mFilterName.setText(filter.applicationName);
        // Presets are not packages, so they have no icon and the image is hidden for them.
        try {
            // Visibility is set on both paths because holders are recycled. Without that, an icon
            // hidden for a preset would stay hidden when the row is rebound to an installed app.
            SentinelHelper.setImageDrawable(mContext,
                    mContext.getPackageManager().getApplicationIcon(filter.packageName), holder.mFilterIcon);
            holder.mFilterIcon.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            holder.mFilterIcon.setVisibility(View.GONE);
        }
        // The lambda captures this bind's filter, and each rebind replaces the listener, so a
        // recycled row never reports an earlier entry.
        holder.itemView.setOnClickListener(v -> mListener.onItemClick(filter));
    }

    @Override
    public int getItemCount() {
        return mFilters.size();
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        public final TextView mFilterName;
        public final ImageView mFilterIcon;

        /**
         * Only the name gets the typeface here; the icon's image and visibility are left to each
         * bind.
         */
        public FilterViewHolder(View itemView) {
            super(itemView);
            mFilterName = itemView.findViewById(R.id.text_filterName);
            mFilterIcon = itemView.findViewById(R.id.image_filterIcon);
            mFilterName.setTypeface(mRubikRegular);
        }
    }
}
