/*
 * Shows blocked tracker connections grouped by category, either for all stored history (UID -2),
 * for today (UID -1) or for one app UID, and for a single app also offers a per-app protection
 * level picker, an internet block toggle and a link to the permissions screen. onCreate reads the
 * UID, sets the title and, in single-app mode, starts fetchRules, which loads every Rule off the
 * main thread, keeps the one matching the UID in mSelectedAppRule and then wires the settings row.
 * onStart runs GetCategorizedTrackersList, which reads log rows, matches blocked addresses against
 * tracker library category domains and hands the resulting map to the list adapter. Settings
 * changes write shared preferences and DatabaseHelper, call Rule.updateRule, then
 * fetchUpdatedRules reloads the rules so the icons repaint from fresh data.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.CategorizedSummaryAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.models.containers.DomainCategory;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import timber.log.Timber;

public class CategorizedSummaryActivity extends AppCompatActivity {
    public TextView mBlockedTextTitle, mTrackersTextTitle, mAttacksTextTitle;
    public ExpandableListView mCategoriesELV;
    public LoadingDots mLoadingDots;
    public RelativeLayout mProtectionLevelRadioGroupRelativeLayout;
    public RelativeLayout mProtectionLevelRelativeLayout;
    public RelativeLayout mEmptyScreenRelativeLayout;
    public RelativeLayout mAppSettingsRelativeLayout;
    public CoordinatorLayout mCoordinatorLayout;
    /**
     * Category name to merged connection rows, rebuilt on every run of the background task; a
     * TreeMap keeps the keys in natural String order.
     */
    public TreeMap<String, List<AppConnectionsModel>> categorisedConnections;
    /**
     * Stays -1 when no extras arrive; if extras exist without this key, Bundle.getInt yields 0,
     * which is then treated as an app UID.
     */
    public int mSelectedAppUID = -1;
    public RadioRealButtonGroup mProtectionLevelRadioGroup;
    public ImageView mProtectionLevelImageView;
    public ImageView mGlobalBlockInternetImage;
    public ImageView mPermissionAndRiskLevelImage;
    public TextView mProtectionLevelTitleView;
    public View mProtectionLevelDividerView;
    /**
     * Null until fetchRules finds a rule with a matching UID; the settings listeners read this
     * field at click time, so they see the rule replaced by fetchUpdatedRules.
     */
    public Rule mSelectedAppRule;
    /**
     * Full rule list from the last load, passed with the edited rule into every Rule.updateRule
     * call.
     */
    public List<Rule> mRulesList;

    @SuppressLint("StaticFieldLeak")
    private void fetchRules(final Context mContext) {
        mProtectionLevelTitleView.setText(Util.getApplicationNames(mSelectedAppUID, getApplicationContext()).get(0));
        new AsyncTask<Void, Void, List<Rule>>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
            }

            public List<Rule> doInBackground(Void... params) {
                return Rule.getRules(false, mContext, false);
            }

            public void onPostExecute(final List<Rule> data) {
                if (data == null) {
                    return;
                }
                mRulesList = data;
                // The first rule whose UID matches wins; later duplicates are ignored because of
                // the break.
                for (Rule rule : data) {
                    if (rule.info.applicationInfo.uid == mSelectedAppUID) {
                        mSelectedAppRule = rule;
                        break;
                    }
                }

                // applyAppSettingsUI is only reached here, so every listener it attaches starts
                // with a non-null rule.
                if (mSelectedAppRule != null) {
                    applyAppSettingsUI(mContext);
                } else {
                    mAppSettingsRelativeLayout.setVisibility(View.GONE);
                }

                super.onPostExecute(data);
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void fetchUpdatedRules(final Context mContext) {
        new AsyncTask<Void, Void, List<Rule>>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
            }

            public List<Rule> doInBackground(Void... params) {
                return Rule.getRules(false, mContext, false);
            }

            public void onPostExecute(final List<Rule> data) {
                if (data == null) {
                    return;
                }
                mRulesList = data;
                for (Rule rule : data) {
                    if (rule.info.applicationInfo.uid == mSelectedAppUID) {
                        mSelectedAppRule = rule;
                        // These repaints happen only for the matching rule and before the break,
                        // so the icons reflect the freshly loaded values.
                        setDefaultProtectionLevelValues(mContext);
                        applyAppRiskLevel(mContext);
                        applyGlobalBlockInternetImageColor(mContext);
                        break;
                    }
                }
                super.onPostExecute(data);
            }
        }.execute();
    }

    /**
     * Paints the initial state of the settings row, then attaches the four click listeners that
     * change or inspect the selected app.
     */
    private void applyAppSettingsUI(final Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        setDefaultProtectionLevelValues(context);
        applyGlobalBlockInternetImageColor(context);
        applyAppRiskLevel(context);

        // Tapping the shield fades the summary row out over 500 ms and makes it and its two icons
        // unclickable, so nothing else can be tapped mid-transition.
        mProtectionLevelImageView.setOnClickListener(v -> {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            animation.setDuration(500);
            mProtectionLevelRelativeLayout.setAnimation(animation);
            mProtectionLevelRelativeLayout.setVisibility(View.INVISIBLE);
            mProtectionLevelRelativeLayout.setClickable(false);
            mGlobalBlockInternetImage.setClickable(false);
            mPermissionAndRiskLevelImage.setClickable(false);
            // The delay matches the 500 ms fade-out, so the radio group fades in only after the
            // row is gone, preselected to the rule's current level.
            new Handler().postDelayed(() -> {
                Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                animation1.setDuration(500);
                mProtectionLevelRadioGroup.setAnimation(animation1);
                mProtectionLevelRadioGroupRelativeLayout.setVisibility(View.VISIBLE);
                mProtectionLevelRadioGroup.setClickable(true);
                applyProtectionLevelRadioGroupColors(context, mSelectedAppRule.app_level_protection);
            }, 500);
        });

        // With blockerEnabled set (default false), the chosen level is applied and the rules
        // reloaded at once; otherwise the user is asked first. In both cases the picker is hidden
        // right away, even while the dialog is still open.
        mProtectionLevelRadioGroup.setOnClickedButtonListener((button, position) -> {
            if (defaultSharedPreferences.getBoolean("blockerEnabled", false)) {
                changeProtectionLevel(position, context);
                fetchUpdatedRules(context);
            } else {
                // No dialog is shown for an activity that is finishing.
                if (isFinishing()) return;
                // Two dialogs: mDialog, showing the onboarding layout, appears first; the same
                // builder then gets a title, a message and buttons and creates the alert on top.
                // Dismissing the alert also dismisses mDialog.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                        CategorizedSummaryActivity.this).setView(R.layout.dialog_onboarding_completed);
                Dialog mDialog = builder.create();
                mDialog.setCancelable(true);
                mDialog.show();
                builder.setTitle(R.string.overlay_protection_view_title);
                builder.setMessage(R.string.blocker_alert_dialog_message);
                // Confirming turns on the blocker preference before applying the position, so
                // later taps take the direct path.
                builder.setPositiveButton(android.R.string.ok, (dialog12, which) -> {
                    defaultSharedPreferences.edit().putBoolean("blockerEnabled", true).apply();
                    if (position == 2) {
                        changeProtectionLevel(position, context);
                    } else {
                        changeProtectionLevel(position, context);
                    }
                    fetchUpdatedRules(context);
                    dialog12.cancel();
                });
                // Cancelling leaves the rule unchanged: after 200 ms the picker is moved back to
                // position 0, and 100 ms later the shield is repainted from the unchanged rule.
                builder.setNegativeButton(android.R.string.cancel, (dialog1, which) -> {
                    final Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        mProtectionLevelRadioGroup.setPosition(0, true);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                setDefaultProtectionLevelValues(context);
                            }
                        }, 100);
                    }, 200);
                    dialog1.cancel();
                });
                AlertDialog alert = builder.create();
                alert.setOnDismissListener(d -> mDialog.dismiss());
                alert.show();
                // Set after show so the alert cannot be closed by back or an outside tap; the user
                // has to choose a button.
                alert.setCancelable(false);
                // AlertDialog only returns its buttons after show, which is why the colours are
                // set here.
                Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnPositive.setTextColor(context.getResources().getColor(R.color.button_color, null));
                btnNegative.setTextColor(context.getResources().getColor(R.color.button_color, null));
            }
            hideProtectionLevelRadioGroup(context);
        });

        // Only subscribed devices react. If the global block preference is on, only a snackbar
        // appears; otherwise Wi-Fi and other-network blocking are flipped together.
        mGlobalBlockInternetImage.setOnClickListener(view -> {
            if (Utils.isDeviceSubscribed(context)) {
                SharedPreferences dWifi = context.getSharedPreferences("user_wifi", MODE_PRIVATE);
                SharedPreferences dOther = context.getSharedPreferences("user_other", MODE_PRIVATE);
                if (defaultSharedPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false)) {
                    Snackbar.make(mCoordinatorLayout, getResources().getString(R.string.disable_global_block_internet), Snackbar.LENGTH_LONG).show();
                } else {
                    // Either flag counts as blocked, so wifi_blocked true with other_blocked false
                    // clears both rather than setting both.
                    if (mSelectedAppRule.wifi_blocked || mSelectedAppRule.other_blocked) {
                        mSelectedAppRule.wifi_blocked = false;
                        mSelectedAppRule.other_blocked = false;
                        mSelectedAppRule.block_internet = false;
                        // The state is kept in three places: the APP_BLOCK_INTERNET_ key plus UID
                        // in the default preferences (removed, not set false, when unblocking),
                        // and the package name in the user_wifi and user_other files.
                        defaultSharedPreferences.edit().remove("APP_BLOCK_INTERNET_" + mSelectedAppRule.info.applicationInfo.uid).apply();
                        dWifi.edit().putBoolean(mSelectedAppRule.info.packageName, false).apply();
                        dOther.edit().putBoolean(mSelectedAppRule.info.packageName, false).apply();
                    } else {
                        mSelectedAppRule.wifi_blocked = true;
                        mSelectedAppRule.other_blocked = true;
                        mSelectedAppRule.block_internet = true;
                        defaultSharedPreferences.edit().putBoolean("APP_BLOCK_INTERNET_" + mSelectedAppRule.info.applicationInfo.uid, true).apply();
                        dWifi.edit().putBoolean(mSelectedAppRule.info.packageName, true).apply();
                        dOther.edit().putBoolean(mSelectedAppRule.info.packageName, true).apply();
                    }
                    // The rule is saved first, then reloaded so the icons show what was stored.
                    Rule.updateRule(context, mSelectedAppRule, true, mRulesList);
                    fetchUpdatedRules(context);
                }
            }
        });

        // Opens the permissions screen for the selected package with a left slide transition.
        mPermissionAndRiskLevelImage.setOnClickListener(view -> {
            Intent intent = new Intent(context, AppPermissionsActivity.class);
            intent.putExtra("packageName", mSelectedAppRule.info.packageName);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        });

    }

    /**
     * Grey "off" icon when either network is blocked, blue internet icon only when both are
     * allowed.
     */
    private void applyGlobalBlockInternetImageColor(Context context) {
        if (mSelectedAppRule == null) return;
        if (mSelectedAppRule.wifi_blocked || mSelectedAppRule.other_blocked) {
            mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet_off);
            mGlobalBlockInternetImage.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.internet_not_allowed_grey, null));
        } else {
            mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet);
            mGlobalBlockInternetImage.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.internet_allowed_blue, null));
        }
    }

    /**
     * Maps a level to picker index 0 NO, 1 STANDARD, 2 ADVANCED, selects it, colours the selector
     * for that level and makes the selected label white and the other two the warm colour.
     * appLevel must not be null, since a switch on a null String throws; unknown strings leave the
     * picker as it was.
     */
    private void applyProtectionLevelRadioGroupColors(Context context, String appLevel) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        switch (appLevel) {
            case "NO":
                mProtectionLevelRadioGroup.makeSelection(0, false, true);
                mProtectionLevelRadioGroup.setSelectorColor(getResources().getColor(R.color.no_protection_color, null));
                mProtectionLevelRadioGroup.getButtons().get(0).setTextColor(getResources().getColor(R.color.white, null));
                mProtectionLevelRadioGroup.getButtons().get(1).setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                mProtectionLevelRadioGroup.getButtons().get(2).setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                break;
            case "STANDARD":
                mProtectionLevelRadioGroup.makeSelection(1, false, true);
                mProtectionLevelRadioGroup.setSelectorColor(getResources().getColor(R.color.standard_protection_color, null));
                mProtectionLevelRadioGroup.getButtons().get(0).setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                mProtectionLevelRadioGroup.getButtons().get(1).setTextColor(getResources().getColor(R.color.white, null));
                mProtectionLevelRadioGroup.getButtons().get(2).setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                break;
            case "ADVANCED":
                mProtectionLevelRadioGroup.makeSelection(2, false, true);
                mProtectionLevelRadioGroup.setSelectorColor(getResources().getColor(R.color.advanced_protection_color, null));
                mProtectionLevelRadioGroup.getButtons().get(0).setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                mProtectionLevelRadioGroup.getButtons().get(1).setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                mProtectionLevelRadioGroup.getButtons().get(2).setTextColor(getResources().getColor(R.color.white, null));
                break;
            // CUSTOM apps show the level last picked for them, falling back to the global
            // PROTECTION_LEVEL, or STANDARD when that is absent.
            case "CUSTOM":
                // No separator before the UID, so UID 10123 reads
                // "RECENT_APP_LEVEL_PROTECTION10123", the same key changeProtectionLevel writes
                // for that app.
                String level = preferences.getString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppUID, "");
                // An empty saved value counts as "nothing picked yet".
                if (TextUtils.isEmpty(level)) {
                    level = preferences.getString("PROTECTION_LEVEL", "STANDARD");
                }
                if (level != null) {
                    switch (level) {
                        case "NO":
                            mProtectionLevelRadioGroup.makeSelection(0, false, true);
                            mProtectionLevelRadioGroup.setSelectorColor(getResources().getColor(R.color.no_protection_color, null));
                            mProtectionLevelRadioGroup.getButtons().get(0).setTextColor(getResources().getColor(R.color.white, null));
                            mProtectionLevelRadioGroup.getButtons().get(1).setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                            mProtectionLevelRadioGroup.getButtons().get(2).setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                            break;
                        case "STANDARD":
                            mProtectionLevelRadioGroup.makeSelection(1, false, true);
                            mProtectionLevelRadioGroup.setSelectorColor(getResources().getColor(R.color.standard_protection_color, null));
                            mProtectionLevelRadioGroup.getButtons().get(0).setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                            mProtectionLevelRadioGroup.getButtons().get(1).setTextColor(getResources().getColor(R.color.white, null));
                            mProtectionLevelRadioGroup.getButtons().get(2).setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                            break;
                        case "ADVANCED":
                            mProtectionLevelRadioGroup.makeSelection(2, false, true);
                            mProtectionLevelRadioGroup.setSelectorColor(getResources().getColor(R.color.advanced_protection_color, null));
                            mProtectionLevelRadioGroup.getButtons().get(0).setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                            mProtectionLevelRadioGroup.getButtons().get(1).setTextColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                            mProtectionLevelRadioGroup.getButtons().get(2).setTextColor(getResources().getColor(R.color.white, null));
                            break;
                    }  // level
                }
                break;
        } // appLevel
    }

    /**
     * Turns a picker position into a level, saves it, applies the matching DatabaseHelper
     * protection for the app's UID, then saves the rule. It does nothing when no rule is selected.
     */
    private void changeProtectionLevel(int position, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (mSelectedAppRule == null) return;
        String selectedLevel;
        switch (position) {
            case 1:
                selectedLevel = "STANDARD";
                break;
            // default sits before case 0, so any position other than 1 or 2 falls through to "NO".
            default:
            case 0:
                selectedLevel = "NO";
                break;
            case 2:
                selectedLevel = "ADVANCED";
                break;
        }

        // A stored blank global level counts as STANDARD so the comparison below still works.
        String defaultSelectedLevel = preferences.getString("PROTECTION_LEVEL", "STANDARD");
        if (defaultSelectedLevel == null || defaultSelectedLevel.trim().length() == 0) {
            defaultSelectedLevel = "STANDARD";
        }

        // CUSTOM apps keep app_level_protection as CUSTOM; only the recently picked level is
        // recorded.
        if ("CUSTOM".equals(mSelectedAppRule.app_level_protection)) {
            preferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppRule.info.applicationInfo.uid, selectedLevel).apply();
        } else {
            // Picking the global default drops the per-app override. Example: global STANDARD, app
            // on ADVANCED, position 1 gives "STANDARD", so APP_PROTECTION_LEVEL_ plus UID is
            // removed; the in-memory field stays as it was until fetchUpdatedRules swaps the rule.
            if (defaultSelectedLevel.equalsIgnoreCase(selectedLevel)) {
                preferences.edit().remove("APP_PROTECTION_LEVEL_" + mSelectedAppRule.info.applicationInfo.uid).apply();
            } else {
                preferences.edit().putString("APP_PROTECTION_LEVEL_" + mSelectedAppRule.info.applicationInfo.uid, selectedLevel).apply();
                mSelectedAppRule.app_level_protection = selectedLevel;
            }
        }

        // No default branch here, so an out-of-range position changes preferences but makes no
        // database call.
        switch (position) {
            case 1:
                DatabaseHelper.getInstance(context).setStandardProtection(mSelectedAppRule.info.applicationInfo.uid);
                break;
            case 0:
                DatabaseHelper.getInstance(context).setNoProtection(mSelectedAppRule.info.applicationInfo.uid);
                break;
            case 2:
                DatabaseHelper.getInstance(context).setAdvancedProtection(mSelectedAppRule.info.applicationInfo.uid, true);
                break;
        }
        Rule.updateRule(context, mSelectedAppRule, true, mRulesList);
    }

    /**
     * Repaints the shield and divider from the selected rule and recolours the picker only while
     * it is visible. When either network is blocked, the shield turns grey and the picker is
     * forced to NO, whatever the protection level.
     */
    private void setDefaultProtectionLevelValues(Context context) {
        if (mSelectedAppRule != null && mSelectedAppRule.info != null && mSelectedAppRule.info.applicationInfo != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (!mSelectedAppRule.wifi_blocked && !mSelectedAppRule.other_blocked) {
                // app_level_protection must be non-null here; a value outside the four cases
                // leaves the shield untouched.
                switch (mSelectedAppRule.app_level_protection) {
                    case "NO":
                        if (mProtectionLevelRadioGroupRelativeLayout.getVisibility() == View.VISIBLE) {
                            applyProtectionLevelRadioGroupColors(context, "NO");
                        }
                        mProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
                        mProtectionLevelImageView.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.no_protection_color, null));
                        mProtectionLevelDividerView.setBackgroundColor(getResources().getColor(R.color.color_redmorph_cyan_primary_dark_cool, null));
                        break;
                    case "STANDARD":
                        if (mProtectionLevelRadioGroupRelativeLayout.getVisibility() == View.VISIBLE) {
                            applyProtectionLevelRadioGroupColors(context, "STANDARD");
                        }
                        mProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
                        mProtectionLevelImageView.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.standard_protection_color, null));
                        mProtectionLevelDividerView.setBackgroundColor(getResources().getColor(R.color.color_redmorph_cyan_primary_dark_cool, null));
                        break;
                    case "ADVANCED":
                        if (mProtectionLevelRadioGroupRelativeLayout.getVisibility() == View.VISIBLE) {
                            applyProtectionLevelRadioGroupColors(context, "ADVANCED");
                        }
                        mProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
                        mProtectionLevelImageView.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.advanced_protection_color, null));
                        mProtectionLevelDividerView.setBackgroundColor(getResources().getColor(R.color.color_redmorph_cyan_primary_dark_cool, null));
                        break;
                    case "CUSTOM":
                        // Same resolution as the picker: last picked level for this UID, then the
                        // global level, then STANDARD.
                        String level = preferences.getString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppUID, "");
                        if (TextUtils.isEmpty(level)) {
                            level = preferences.getString("PROTECTION_LEVEL", "STANDARD");
                        }
                        // Mapping null to "" keeps the String switch from throwing; "" matches no
                        // case, so only the tint is cleared.
                        if (level == null) {
                            level = "";
                        }
                        // Custom shield drawables carry their own colours, so any earlier tint is
                        // removed first.
                        mProtectionLevelImageView.clearColorFilter();
                        switch (level) {
                            case "NO":
                                if (mProtectionLevelRadioGroupRelativeLayout.getVisibility() == View.VISIBLE) {
                                    applyProtectionLevelRadioGroupColors(context, "NO");
                                }
                                mProtectionLevelImageView.setImageResource(R.drawable.ic_custom_none);
                                mProtectionLevelDividerView.setBackgroundColor(getResources().getColor(R.color.color_redmorph_cyan_primary_dark_cool, null));
                                break;
                            case "STANDARD":
                                if (mProtectionLevelRadioGroupRelativeLayout.getVisibility() == View.VISIBLE) {
                                    applyProtectionLevelRadioGroupColors(context, "STANDARD");
                                }
                                mProtectionLevelImageView.setImageResource(R.drawable.ic_custom_standard);
                                mProtectionLevelDividerView.setBackgroundColor(getResources().getColor(R.color.color_redmorph_cyan_primary_dark_cool, null));
                                break;
                            case "ADVANCED":
                                if (mProtectionLevelRadioGroupRelativeLayout.getVisibility() == View.VISIBLE) {
                                    applyProtectionLevelRadioGroupColors(context, "ADVANCED");
                                }
                                mProtectionLevelImageView.setImageResource(R.drawable.ic_custom_advance);
                                mProtectionLevelDividerView.setBackgroundColor(getResources().getColor(R.color.color_redmorph_cyan_primary_dark_cool, null));
                                break;
                        }
                        break;
                }
            } else {
                // Called even while the picker is hidden, so it already shows NO when next opened.
                applyProtectionLevelRadioGroupColors(context, "NO");
                mProtectionLevelImageView.setImageResource(R.drawable.ic_shield_black_24dp);
                mProtectionLevelImageView.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.internet_not_allowed_grey, null));
                mProtectionLevelDividerView.setBackgroundColor(getResources().getColor(R.color.color_redmorph_cyan_primary_dark_cool, null));
            }
        }
    }

    /**
     * Reverses the shield tap: the picker fades out and is set GONE at once, and after 500 ms the
     * summary row fades back in with its clicks re-enabled. It only acts while the picker is
     * visible, so calling it again has no effect.
     */
    final void hideProtectionLevelRadioGroup(Context context) {
        if (mProtectionLevelRadioGroupRelativeLayout != null && mProtectionLevelRelativeLayout != null && context != null && mProtectionLevelRadioGroupRelativeLayout.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            animation.setDuration(500);
            mProtectionLevelRadioGroupRelativeLayout.setAnimation(animation);
            mProtectionLevelRadioGroup.setClickable(false);
            mProtectionLevelRadioGroupRelativeLayout.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    animation.setDuration(500);
                    mProtectionLevelRelativeLayout.setAnimation(animation);
                    mProtectionLevelRelativeLayout.setVisibility(View.VISIBLE);
                    mProtectionLevelRelativeLayout.setClickable(true);
                    mGlobalBlockInternetImage.setClickable(true);
                    mPermissionAndRiskLevelImage.setClickable(true);
                }
            }, 500);
        }
    }

    /**
     * Risk levels 0 to 4 map to five colours; default sits before case 0, so any other value,
     * negative ones included, gets the level 0 colour.
     */
    private void applyAppRiskLevel(Context context) {
        if (mSelectedAppRule == null) return;
        switch (mSelectedAppRule.app_risk_level) {
            default:
            case 0:
                mPermissionAndRiskLevelImage.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.super_safe_risk_color, null));
                break;
            case 1:
                mPermissionAndRiskLevelImage.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.low_risk_color, null));
                break;
            case 2:
                mPermissionAndRiskLevelImage.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.medium_risk_color, null));
                break;
            case 3:
                mPermissionAndRiskLevelImage.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.high_risk_color, null));
                break;
            case 4:
                mPermissionAndRiskLevelImage.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.highest_risk_color, null));
                break;
        }
    }

    /**
     * Called from doInBackground, so the visibility change is posted to the UI thread.
     */
    private void showEmptyMessageIfNoData(final boolean showEmptyMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (showEmptyMessage) {
                    mEmptyScreenRelativeLayout.setVisibility(View.VISIBLE);
                } else {
                    mEmptyScreenRelativeLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categorized_summary);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (StringUtils.equalsIgnoreCase("release", "developer"))
            Timber.plant(new Timber.DebugTree());

        mBlockedTextTitle = findViewById(R.id.text_blockedTitle);
        mTrackersTextTitle = findViewById(R.id.text_trackersTitle);
        mAttacksTextTitle = findViewById(R.id.text_attacksTitle);
        mCategoriesELV = findViewById(R.id.expandableLV_categories);
        mLoadingDots = findViewById(R.id.loadingDots);
        mAppSettingsRelativeLayout = findViewById(R.id.relativeLayout_appSettings);
        mProtectionLevelRadioGroupRelativeLayout = findViewById(R.id.relativeLayout_segmentedButton);
        mProtectionLevelRadioGroup = findViewById(R.id.radioGroup_protectionLevel);
        mProtectionLevelRelativeLayout = findViewById(R.id.relativeLayout_protectionLevel);
        mEmptyScreenRelativeLayout = findViewById(R.id.relativeLayout_emptyScreen);
        mProtectionLevelTitleView = findViewById(R.id.text_globalProtection);
        mProtectionLevelImageView = findViewById(R.id.image_globalProtection);
        mGlobalBlockInternetImage = findViewById(R.id.image_globalBlockInternet);
        mPermissionAndRiskLevelImage = findViewById(R.id.image_riskLevel);
        mProtectionLevelDividerView = findViewById(R.id.view_protectionLevelDivider);
        mCoordinatorLayout = findViewById(R.id.coordinatorLayout_CategorisedScreen);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read before the title and settings-row logic below, which branch on this value.
            mSelectedAppUID = extras.getInt("selectedAppUID");
        }

        Toolbar topToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(topToolbar);
        //enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        topToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        // -2: stats up to now, -1: today's stats, otherwise a single app UID
        if (mSelectedAppUID == -2) {
            this.setTitle(getResources().getString(R.string.rm_previous_stats));
        } else if (mSelectedAppUID == -1) {
            this.setTitle(getResources().getString(R.string.rm_today_stats));
        } else {
            // Only single-app mode shows the settings row; fetchRules may hide it again when no
            // rule matches.
            mAppSettingsRelativeLayout.setVisibility(View.VISIBLE);
            this.setTitle(Util.getApplicationNames(mSelectedAppUID, getApplicationContext()).get(0));
        }
        topToolbar.setTitleTextColor(getResources().getColor(R.color.color_white_icon_text));

        // Rules are only needed for a single app, so the two summary modes skip the load.
        if (mSelectedAppUID != -2 && mSelectedAppUID != -1) {
            fetchRules(getApplicationContext());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        mBlockedTextTitle.setTypeface(typeface);
        mTrackersTextTitle.setTypeface(typeface);
        mAttacksTextTitle.setTypeface(typeface);

        mLoadingDots.setVisibility(View.VISIBLE);
        mLoadingDots.startAnimation();
        new GetCategorizedTrackersList(getApplicationContext()).execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Builds categorisedConnections in the background and binds it to the expandable list when
     * done. Its counters total blocked attempts and addresses over all rows read.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetCategorizedTrackersList extends AsyncTask<Void, Void, Void> {
        public Context mContext;
        public int blockedDomainCount = 0;
        public int blockedAttemptsCount = 0;
        /**
         * Index of the block_count column, set once the cursor has at least one row.
         */
        public int colBlockCount;

        public GetCategorizedTrackersList(Context context) {
            this.mContext = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {
            Cursor logsCursor = null;
            SparseArray<AppConnectionsModel> connectionsModelSparseArray = null;
            // Assigned before any early return, so onPostExecute always gets a non-null map, empty
            // when nothing matched or the tracker library is missing.
            categorisedConnections = new TreeMap<>();

            UltimatePrivacyApplication app = (UltimatePrivacyApplication) mContext.getApplicationContext();
            TrackerLibrary trackerLibrary = app.getTrackerLibrary();
            try {
                if (mSelectedAppUID == -2) {
                    logsCursor = DatabaseHelper.getInstance(mContext).getAccessPDCompleteRecords();
                } else if (mSelectedAppUID == -1) {
                    logsCursor = DatabaseHelper.getInstance(mContext).getAccessCompleteRecordsWithReceivedCount();
                } else {
                    logsCursor = DatabaseHelper.getInstance(mContext).getAccessRecordsForUID(mSelectedAppUID);
                }

                connectionsModelSparseArray = new SparseArray<>();
                // On a new cursor moveToNext moves to the first row; false means no rows, which
                // shows the empty screen.
                if (logsCursor != null && logsCursor.moveToNext()) {
                    showEmptyMessageIfNoData(false);

                    int colDAddr = logsCursor.getColumnIndex("daddr");
                    int colTime = logsCursor.getColumnIndex("time");
                    int colAllowed = logsCursor.getColumnIndex("allowed");
                    int colUid = logsCursor.getColumnIndex("uid");
                    colBlockCount = logsCursor.getColumnIndex("block_count");

                    do {
                        AppConnectionsModel model = new AppConnectionsModel();
                        model.daddr = logsCursor.getString(colDAddr);
                        model.time = logsCursor.getLong(colTime);
                        model.allowed = logsCursor.getInt(colAllowed);
                        model.uid = logsCursor.getString(colUid);
                        // Zero or negative block counts are stored as 0, which later excludes the
                        // row from categorisation.
                        if (logsCursor.getInt(colBlockCount) > 0) {
                            model.attemptsBlocked = logsCursor.getInt(colBlockCount);
                        } else {
                            model.attemptsBlocked = 0;
                        }

                        // Keys run 0 to n-1 in order, which is what lets the loop below fetch rows
                        // with get(i) for i from 0 to size-1.
                        connectionsModelSparseArray.put(logsCursor.getPosition(), model);
                    } while (logsCursor.moveToNext());

                    // Rewinding to before the first row makes the while loop visit every row
                    // again. Example: block counts 3, 0 and 5 give blockedAttemptsCount 8 and
                    // blockedDomainCount 2.
                    logsCursor.moveToPosition(-1);
                    while (logsCursor.moveToNext()) {
                        if (logsCursor.getInt(colBlockCount) > 0) {
                            blockedAttemptsCount += logsCursor.getInt(colBlockCount);
                            blockedDomainCount++;
                        }
                    }

                } else {
                    showEmptyMessageIfNoData(true);
                }
            } finally {
                if (logsCursor != null) {
                    logsCursor.close();
                }
            }

            // Without categories nothing can be grouped, so the list shows an empty map.
            if (trackerLibrary == null || trackerLibrary.category == null) {
                return null;
            }

            List<DomainCategory> data = Arrays.asList(trackerLibrary.category);
            int domainCategoryListSize = data.size();
            int connectionsModelArraySize = connectionsModelSparseArray.size();

            for (int i = 0; i < connectionsModelArraySize; i++) {
                AppConnectionsModel connectionsModel = connectionsModelSparseArray.get(i);
                // Only rows with blocked attempts are grouped; rows that were only allowed are
                // left out.
                if (connectionsModel.attemptsBlocked != 0) {
                    String dID = connectionsModel.daddr;
                    String name = "";
                    boolean isPresent = false;

                    // The labelled break leaves both loops at the first hit, so the earliest
                    // category in library order wins. Matching is a case-sensitive substring test:
                    // "ads.example.com" matches the domain "example.com".
                    method_loop:
                    for (int j = 0; j < domainCategoryListSize; j++) {
                        DomainCategory category = data.get(j);
                        // A null category or domain list ends the whole task, keeping only what
                        // was grouped before it.
                        if (category == null) {
                            return null;
                        }
                        String[] domain = category.categoryDomainList;
                        if (domain == null) {
                            return null;
                        }
                        String nameMethod = category.categoryName;
                        List<String> list = Arrays.asList(domain);
                        int size = list.size();

                        for (int k = 0; k < size; k++) {
                            if (dID.contains(list.get(k))) {
                                name = nameMethod;
                                isPresent = true;
                                break method_loop;
                            }
                        }
                    }

                    if (isPresent) {
                        // A match whose category name is null or empty drops the row entirely.
                        if (name != null && name.length() > 0) {
                            List<AppConnectionsModel> connectionsModels;
                            AppConnectionsModel model;

                            if (categorisedConnections.get(name) != null) {
                                connectionsModels = categorisedConnections.get(name);
                                if (connectionsModels != null) {
                                    boolean isPresent1 = false;
                                    int connectionsListSize = connectionsModels.size();
                                    // Addresses are merged case-insensitively within a category,
                                    // whichever app they came from: an entry with 3 blocked
                                    // attempts meeting a row with 5 becomes 8, and its urlCount
                                    // grows by one.
                                    for (int d = 0; d < connectionsListSize; d++) {
                                        if (dID.equalsIgnoreCase(connectionsModels.get(d).daddr)) {
                                            model = connectionsModels.get(d);
                                            model.urlCount++;
                                            model.attemptsBlocked += connectionsModel.attemptsBlocked;
                                            isPresent1 = true;
                                            // Remove-then-add moves the merged entry to the tail;
                                            // the immediate break keeps the index shift from
                                            // affecting the loop.
                                            connectionsModels.remove(d);
                                            connectionsModels.add(model);
                                            break;
                                        }
                                    }

                                    if (!isPresent1) {
                                        connectionsModels.add(connectionsModelSparseArray.get(i));
                                    }
                                    // Stores the same list object again; the edits above already
                                    // changed it in place.
                                    categorisedConnections.put(name, connectionsModels);
                                }
                            } else {
                                connectionsModels = new ArrayList<>();
                                connectionsModels.add(connectionsModelSparseArray.get(i));
                                categorisedConnections.put(name, connectionsModels);
                            }
                        }
                    } else {
                        // Addresses matching no category domain go to "Uncategorized Trackers",
                        // merged by the same rules.
                        List<AppConnectionsModel> connectionsModels;
                        AppConnectionsModel model;
                        String methodName = "Uncategorized Trackers";

                        if (categorisedConnections.get(methodName) != null) {
                            connectionsModels = categorisedConnections.get(methodName);
                            if (connectionsModels != null) {
                                boolean isPresent1 = false;
                                int connectionsListSize = connectionsModels.size();
                                for (int d = 0; d < connectionsListSize; d++) {
                                    if (dID.equalsIgnoreCase(connectionsModels.get(d).daddr)) {
                                        model = connectionsModels.get(d);
                                        model.urlCount++;
                                        model.attemptsBlocked += connectionsModel.attemptsBlocked;
                                        isPresent1 = true;
                                        connectionsModels.remove(d);
                                        connectionsModels.add(model);
                                        break;
                                    }
                                }

                                if (!isPresent1) {
                                    connectionsModels.add(connectionsModelSparseArray.get(i));
                                }
                                categorisedConnections.put(methodName, connectionsModels);
                            }
                        } else {
                            connectionsModels = new ArrayList<>();
                            connectionsModels.add(connectionsModelSparseArray.get(i));
                            categorisedConnections.put(methodName, connectionsModels);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            CategorizedSummaryAdapter adapter = new CategorizedSummaryAdapter(mContext, categorisedConnections);
            mCategoriesELV.setAdapter(adapter);
            mLoadingDots.setVisibility(View.GONE);
            super.onPostExecute(aVoid);
        }
    }
}
