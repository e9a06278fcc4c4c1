/*
 * Binds a list of duration labels to item_graph_filter rows with the icon always hidden. Taps are
 * reported by position to the OnGraphViewItemClickListener. The position is read from the holder
 * when the tap happens, so with durations [A, B] a tap on the second row reports 1.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.OnGraphViewItemClickListener;

import java.util.List;

/**
 * Duration choices of the live view graph filter. A tap reports the row's position, 0 for the
 * first duration.
 */
public class RMTimeBasedGraphFilterAdapter extends RecyclerView.Adapter<RMTimeBasedGraphFilterAdapter.FilterViewHolder> {

    public final List<String> mDurations;
    public final OnGraphViewItemClickListener mListener;
    public final Typeface mRubikRegular;

    /**
     * The context serves only to load the font and is not kept.
     */
    public RMTimeBasedGraphFilterAdapter(Context context, List<String> durations, OnGraphViewItemClickListener listener) {
        mDurations = durations;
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
        holder.mFilterName.setText(mDurations.get(position));
        // Hidden on every bind because this adapter shares the item_graph_filter layout, whose
        // icon the app-based filter shows.
        holder.mFilterIcon.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // Read at tap time rather than captured at bind, so rows that shifted after binding
            // report their current index. NO_POSITION, for example during a removal, is ignored.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                mListener.onItemClick(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDurations.size();
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        public final TextView mFilterName;
        public final ImageView mFilterIcon;

        public FilterViewHolder(View itemView) {
            super(itemView);
            mFilterName = itemView.findViewById(R.id.text_filterName);
            mFilterIcon = itemView.findViewById(R.id.image_filterIcon);
            mFilterName.setTypeface(mRubikRegular);
        }
    }
}
