/*
 * Binds a list of OffenderUILoopEvents to RecyclerView rows, each showing an offender app and a
 * target app with their names and icons, the event time and a status icon. The event list and
 * Context come from the constructor or initRecycleViewAdapter and are read on every bind. The
 * Rubik font is loaded there once and applied when rows are created. Package labels and icons are
 * looked up through PackageManager at bind time, with fallbacks when a package is not installed.
 * Tapping a row opens SentryLiveViewElementActivity for that event.
 */
package com.quavitec.intelligent.privacy.sentinel.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.activities.SentryLiveViewElementActivity;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class AppSentryLiveAdapter extends RecyclerView.Adapter<AppSentryLiveAdapter.MyViewHolder> {

    public static final String TAG = "Live.Adapter";
    /**
     * The caller's list is kept as is, not copied, and updateCursor only redraws, so the rows show
     * whatever the caller has put in this list.
     */
    public List<OffenderUILoopEvents> offenderUILoopEvents;
    public AtomicReference<Context> mContext = new AtomicReference<>();
    /**
     * onCreateViewHolder applies this only when it is non-null, so rows keep the layout's own
     * typeface when the font was not loaded.
     */
    public Typeface mRubikRegular;

    public AppSentryLiveAdapter(Context context, List<OffenderUILoopEvents> offenderUILoopEvents) {
        this.offenderUILoopEvents = offenderUILoopEvents;
        mContext.set(context);
        if (mContext != null && mContext.get() != null) {
            mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
        }
    }

    @Override
    public int getItemCount() {
        return this.offenderUILoopEvents.size();
    }

    /**
     * The Init recycle view method.
     *
     * @param context the context
     */
    public void initRecycleViewAdapter(Context context, List<OffenderUILoopEvents> offenderUILoopEvents) {
        // Replaces the list, the Context and the font as the constructor does, but requests no
        // redraw. The rows change only after updateCursor or another notify call follows.
        this.offenderUILoopEvents = offenderUILoopEvents;
        mContext.set(context);
        if (mContext != null && mContext.get() != null) {
            mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
        }
    }

    public void updateCursor() {
        // Rebinds every row from the current list with no diffing, so any insert, removal or edit
        // already made to the shared list is picked up here.
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int adapterPosition) {
        // The row index is read from the holder's current adapter position rather than from the
        // adapterPosition argument.
        int position = myViewHolder.getAdapterPosition();

        OffenderUILoopEvents offenses = offenderUILoopEvents.get(position);

        myViewHolder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is stored with IntentHelper under "selectedEvent" before the activity
                // starts, because the Intent built here carries no extras.
                IntentHelper.addObjectForKey(offenses, "selectedEvent");
                Intent intent = new Intent(mContext.get(), SentryLiveViewElementActivity.class);
                mContext.get().startActivity(intent);
            }
        });

        // The status code picks the icon: "AL" gives the trusted icon, "QL" the quarantine icon
        // and "BL" the isolate icon. Any other code matches no case, and the status image is not
        // set on this bind.
        switch (offenses.getEventStatus().getEvent()) {
            case "AL":
                myViewHolder.offenderStatus.setImageDrawable(mContext.get().getResources().getDrawable(R.drawable.ic_sentinel_trusted));
                break;
            case "QL":
                myViewHolder.offenderStatus.setImageDrawable(mContext.get().getResources().getDrawable(R.drawable.ic_sentinel_quarantine));
                break;
            case "BL":
                myViewHolder.offenderStatus.setImageDrawable(mContext.get().getResources().getDrawable(R.drawable.ic_sentinel_isolate));
                break;
        }

        PackageManager pm = mContext.get().getPackageManager();
        PackageInfo offender = null;
        PackageInfo target = null;
        // Each lookup has its own try, so a missing offender package does not skip the target
        // lookup.
        try {
            offender = pm.getPackageInfo(offenses.getOffenderPackage(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            target = pm.getPackageInfo(offenses.getTargetPackage(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Name and time are always set. When the offender package does not resolve, the package
        // name is shown in place of the app name.
        if (offender != null) {
            String appName = pm.getApplicationLabel(offender.applicationInfo).toString();
            myViewHolder.offenderName.setText(appName);
        } else {
            myViewHolder.offenderName.setText(offenses.getOffenderPackage());
        }
        // Uses a 12-hour clock with an AM/PM marker in the default locale. For example, 14:05
        // shows as 02:05 PM in an English locale. A new formatter is built on each bind.
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        myViewHolder.offenderTime.setText(formatter.format(offenses.getTime()));

        // An icon resource id of 0 means the app declares no icon. The icon is fetched only when
        // the package resolved and declares one; otherwise null is passed to SentinelHelper for
        // this image.
        if (offender != null && offender.applicationInfo != null && offender.applicationInfo.icon != 0) {
            try {
                Drawable icon = mContext.get().getPackageManager().getApplicationIcon(offenses.getOffenderPackage());
                SentinelHelper.setImageDrawable(mContext.get(), icon, myViewHolder.offenderImage);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            SentinelHelper.setImageDrawable(mContext.get(), null, myViewHolder.offenderImage);
        }

        // Unlike the offender, an unresolved target gets no fallback text, so the target name view
        // is not updated on this bind.
        if (target != null) {
            String appName = pm.getApplicationLabel(target.applicationInfo).toString();
            myViewHolder.targetName.setText(appName);
        }

        if (target != null && target.applicationInfo != null && target.applicationInfo.icon != 0) {
            try {
                Drawable icon = mContext.get().getPackageManager().getApplicationIcon(offenses.getTargetPackage());
                SentinelHelper.setImageDrawable(mContext.get(), icon, myViewHolder.targetImage);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            SentinelHelper.setImageDrawable(mContext.get(), null, myViewHolder.targetImage);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The typeface is applied here, once for each created row rather than on every bind, and a
        // recycled row keeps it.
        final View inflate = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_sentry_live_custom_row, parent, false);

        TextView offenderName = inflate.findViewById(R.id.text_OffenderName);
        TextView offenderTime = inflate.findViewById(R.id.text_OffenderTime);
        TextView targetName = inflate.findViewById(R.id.text_TargetName);

        if (mRubikRegular != null) {
            offenderName.setTypeface(mRubikRegular);
            offenderTime.setTypeface(mRubikRegular);
            targetName.setTypeface(mRubikRegular);
        }

        return new MyViewHolder(inflate);
    }

    /**
     * Caches the row's views so binding does not repeat findViewById. parentView is the whole row
     * and receives the click listener.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final View parentView;
        public final TextView offenderName;
        public final TextView offenderTime;
        public final TextView targetName;
        public final ImageView offenderImage;
        public final ImageView targetImage;
        public final ImageView offenderStatus;

        public MyViewHolder(View itemView) {
            super(itemView);
            parentView = itemView;
            offenderImage = itemView.findViewById(R.id.image_OffenderImage);
            offenderName = itemView.findViewById(R.id.text_OffenderName);
            offenderTime = itemView.findViewById(R.id.text_OffenderTime);
            targetName = itemView.findViewById(R.id.text_TargetName);
            targetImage = itemView.findViewById(R.id.image_targetImage);
            offenderStatus = itemView.findViewById(R.id.image_statusIcon);
        }
    }
}
