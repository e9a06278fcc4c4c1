/*
 * Shows the permissions a chosen app requests, in an expandable list ordered by risk. onCreate
 * reads the package name from the launching intent's "packageName" extra and titles the toolbar
 * with that app's name. onStart then asks the PackageManager for the package's requested
 * permissions, builds one AppPermissionsModel per permission, and hands the sorted list to
 * AppPermissionsExpandableListAdapter. mSelectedPackageName is set in onCreate and read in
 * onStart, so onCreate must run first, and the list is rebuilt each time the screen starts again.
 * When no permission could be read, the list and its headers are hidden and a no-permissions
 * message is shown instead.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.AppPermissionsExpandableListAdapter;
import com.quavitec.privacy.models.containers.AppPermissionsModel;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.WordUtils;

import java.util.ArrayList;
import java.util.Collections;

public class AppPermissionsActivity extends AppCompatActivity {
	
	public View mAppPermissionTitleLine;
	public TextView mPermissionRiskTitleView;
	public TextView mPermissionTitleView;
	public TextView mNoPermissionsTextView;
	
	public ExpandableListView mPermissionELView;
	
	/**
	 * Package whose permissions are listed; it stays null when the intent carries no extras.
	 */
	public String mSelectedPackageName;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		
		// The theme is applied before super.onCreate and setContentView so that the views inflated
		// by the layout pick it up.
		PreferenceUtils.applyAppTheme(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_app_permissions);
		if (StringUtils.equalsIgnoreCase("release", "developer")) {
			GeneratedOutlineSupport.outline20();
		}
		
		mNoPermissionsTextView = findViewById(R.id.mNoPermissionsTextView);
		mPermissionRiskTitleView = findViewById(R.id.mPermissionRiskTitleView);
		mPermissionTitleView = findViewById(R.id.mPermissionTitleView);
		mPermissionELView = findViewById(R.id.mPermissionELView);
		mAppPermissionTitleLine = findViewById(R.id.appPermissionTitleLine);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mSelectedPackageName = extras.getString("packageName");
		}
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(RedmorphUtils.getAppName(mSelectedPackageName, getApplicationContext()));
		// Tints the up arrow white; the toolbar has a navigation icon because
		// setDisplayHomeAsUpEnabled(true) was called just above.
		toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Context context = getApplicationContext();
		// Stops before any view is touched when no application context is available.
		if (context == null) return;
		
		// The two title views use the regular weight and the no-permissions message uses the light
		// weight.
		Typeface typefaceBold = ResourcesCompat.getFont(context, R.font.rubik_regular);
		Typeface defaultTypeface = ResourcesCompat.getFont(context, R.font.rubik_light);
		
		mNoPermissionsTextView.setTypeface(defaultTypeface);
		mPermissionRiskTitleView.setTypeface(typefaceBold);
		mPermissionTitleView.setTypeface(typefaceBold);
		
		RedmorphUtils.getAppName(mSelectedPackageName, context);
		
		// get a list of app permissions
		ArrayList<AppPermissionsModel> appPermissions = new ArrayList<>();
		
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		
		// A package that is not installed leaves packageInfo null, which leads to an empty list
		// and the no-permissions message.
		try {
			packageInfo = packageManager.getPackageInfo(mSelectedPackageName, PackageManager.GET_PERMISSIONS);
		} catch (NameNotFoundException ignore) {
			ignore.printStackTrace();
		}
		
		// requestedPermissions is null when the package requests no permissions, which takes the
		// same empty path as a missing package.
		String[] packagePermissions = (packageInfo != null) ? packageInfo.requestedPermissions : null;
		
		
		// Check if package permissions are not null
		if (packagePermissions != null && packageManager != null) {
			// get a list of permissions that the app requests/uses
			for (String permission : packagePermissions) {
				// Created outside the try so that the fallback in the catch can fill and add this
				// same instance.
				AppPermissionsModel appPermissionsModel = new AppPermissionsModel();
				
				try {
					PermissionInfo permInfo = null;
					permInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
					
					if (permInfo != null) {
						String permissionGroup = permInfo.group;
						String permissionName;
						Drawable permissionIcon;
						String permissionDescription = "This is either an app defined permission or this permission has no description in android's directory.";
						int permissionProtectionLevel;
						
						// Dangerous permissions get the highest level so they are sorted first
						if ((permInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
							permissionProtectionLevel = Integer.MAX_VALUE;
						} else {
							permissionProtectionLevel = permInfo.protectionLevel;
						}
						
						appPermissionsModel.setPermissionProtectionLevel(permissionProtectionLevel);
						
						// The placeholder text goes in first and is replaced below only if the
						// permission or its group supplies a description.
						appPermissionsModel.setPermissionDescription(permissionDescription);
						appPermissionsModel.setPermissionIcon(permInfo.loadUnbadgedIcon(packageManager));
						
						permissionName = permInfo.loadLabel(packageManager).toString();
						// The label is shown with each word capitalised.
						appPermissionsModel.setPermissionName(WordUtils.capitalizeFully(permissionName));
						
						if (permInfo.loadDescription(packageManager) != null) {
							permissionDescription = permInfo.loadDescription(packageManager).toString();
							appPermissionsModel.setPermissionDescription(permissionDescription);
						}
						
						// When the permission belongs to a group, the group's icon replaces the
						// permission's unbadged icon.
						if (!TextUtils.isEmpty(permissionGroup)) {
							try {
								PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionGroup, PackageManager.GET_META_DATA);
							
								if (permissionGroupInfo == null) {
									return;
								}
							
								permissionIcon = permissionGroupInfo.loadIcon(packageManager);
								appPermissionsModel.setPermissionIcon(permissionIcon);
							
								// Matching the placeholder text tells whether the permission had
								// no description of its own; only then is the group's description
								// used.
								if (permissionDescription.equals("This is either an app defined permission or this permission has no description in android's directory.") && permissionGroupInfo.loadDescription(packageManager) != null) {
									permissionDescription = permissionGroupInfo.loadDescription(packageManager).toString();
									appPermissionsModel.setPermissionDescription(permissionDescription);
								}
							} catch (NameNotFoundException groupNotFound) {
								// The group is not defined on this device, so the permission's own
								// details are kept.
							}
						}
						
						// Only permissions the PackageManager could describe reach this add;
						// unknown ones are added in the catch below.
						appPermissions.add(appPermissionsModel);
					}
				} catch (NameNotFoundException ignored) {
					// put in some default stuff if an app defines its own permissions
					String permissionName;
					permissionName = permission;
					appPermissionsModel.setPermissionProtectionLevel(5);
					appPermissionsModel.setPermissionDescription("This is either an app defined permission or this permission has no description in android's directory.");
					appPermissionsModel.setPermissionName(permissionName);
					appPermissionsModel.setPermissionIcon(context.getResources().getDrawable(R.drawable.ic_system_def, null));
					
					appPermissions.add(appPermissionsModel);
				}
			}
		}
		
		// Either no permission was requested or the package could not be found.
		if (appPermissions.size() < 1) {
			mPermissionELView.setVisibility(View.GONE);
			mPermissionRiskTitleView.setVisibility(View.GONE);
			mPermissionTitleView.setVisibility(View.GONE);
			mAppPermissionTitleLine.setVisibility(View.GONE);
			mNoPermissionsTextView.setVisibility(View.VISIBLE);
			
		} else {
			mNoPermissionsTextView.setVisibility(View.GONE);
			mPermissionELView.setVisibility(View.VISIBLE);
			// sort the permissions
			Collections.sort(appPermissions, (p1, p2) -> p2.getPermissionProtectionLevel() - p1.getPermissionProtectionLevel());
			AppPermissionsExpandableListAdapter adapter = new AppPermissionsExpandableListAdapter(context, appPermissions);
			mPermissionELView.setAdapter(adapter);
		}
	}
	
	/**
	 * finish closes this screen before the default up handling runs.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}
}
