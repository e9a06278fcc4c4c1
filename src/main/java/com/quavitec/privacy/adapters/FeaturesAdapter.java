/*
 * Binds two parallel string lists to RecyclerView rows inflated from item_feature. The title list
 * alone sets the row count, and each row shows the title and the description at the same index.
 * Both typefaces are loaded once in the constructor and applied by each view holder as it is
 * created; the holder is an inner class, so it reads them from its adapter.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.privacy.R;

import java.util.ArrayList;

/**
 * Lists the premium features on the upgrade screen: one row per title, with the description at
 * the same index of the second list.
 */
public class FeaturesAdapter extends RecyclerView.Adapter<FeaturesAdapter.FeatureViewHolder> {

    /**
     * Held by reference, not copied: edits the caller makes to either list show only after a
     * notify call on this adapter.
     */
    public final ArrayList<String> mFeatureTitles;
    public final ArrayList<String> mFeatureDescriptions;
    public final Typeface mRubikMedium;
    public final Typeface mRubikLight;

    public FeaturesAdapter(Context context, ArrayList<String> featureTitles, ArrayList<String> featureDescriptions) {
        mFeatureTitles = featureTitles;
        mFeatureDescriptions = featureDescriptions;
        // Loaded once here rather than per row, since every holder reuses these two instances.
        mRubikMedium = ResourcesCompat.getFont(context, R.font.rubik_medium);
        mRubikLight = ResourcesCompat.getFont(context, R.font.rubik_light);
    }

    @NonNull
    @Override
    public FeatureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feature, parent, false);
        return new FeatureViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FeatureViewHolder holder, int position) {
        // Position is always below getItemCount, which is the title count, so this lookup stays in
        // range.
        holder.mTitleView.setText(mFeatureTitles.get(position));
        // The two arrays are parallel; a missing description leaves the row with its title only.
        holder.mDescriptionView.setText(position < mFeatureDescriptions.size() ? mFeatureDescriptions.get(position) : "");
    }

    @Override
    public int getItemCount() {
        // For titles [A, B, C] and descriptions [a, b], the row count is 3 and the third row shows
        // C with an empty description.
        return mFeatureTitles.size();
    }

    public class FeatureViewHolder extends RecyclerView.ViewHolder {
        public final TextView mTitleView;
        public final TextView mDescriptionView;

        /**
         * Fonts are set once per holder rather than per bind, because rebinding only changes the
         * text.
         */
        public FeatureViewHolder(View itemView) {
            super(itemView);
            mTitleView = itemView.findViewById(R.id.text_featureTitle);
            mDescriptionView = itemView.findViewById(R.id.text_featureDescription);
            mTitleView.setTypeface(mRubikMedium);
            mDescriptionView.setTypeface(mRubikLight);
        }
    }
}
