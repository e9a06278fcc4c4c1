/*
 * Works as a menu screen whose click handlers open the privacy checklist, the data or firewall
 * screen, or a dialog that leads to the system accessibility settings. Every navigation except the
 * dialog finishes this activity and slides the next screen in, and back or the home button returns
 * to PrimaryScreenActivity.
 */
package com.quavitec.privacy.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quavitec.privacy.R;

public class ControlInfoActivity extends AppCompatActivity {
	
	/**
	 * The dialog has only a positive button, which opens the system accessibility settings.
	 */
	public void adminAccess(View view) {
		// Show dialog
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getResources().getText(R.string.title_os_control));
		alertDialog.setMessage(getResources().getText(R.string.title_os_control_description));
		alertDialog.setPositiveButton("View Settings", (dialog, which) -> {
			// This activity is not finished here, so leaving the settings screen comes back to it.
			startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
			// Animate transitions
			overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
		});
		alertDialog.create().show();
	}
	
	/**
	 * Differs from appFirewallSetting only by the "privacyProfile" extra, sent with the value
	 * "toPrivacyProfile".
	 */
	public void appDataSetting(View view) {
		Intent intent = new Intent(this, DataAndFirewallScreenActivity.class);
		intent.putExtra("privacyProfile", "toPrivacyProfile");
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
	}
	
	public void appFirewallSetting(View view) {
		Intent intent = new Intent(this, DataAndFirewallScreenActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(ControlInfoActivity.this, PrimaryScreenActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control_info);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's home button follows the same path as back.
				this.onBackPressed(); // this will perform what back will do
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void privacyChecklist(View view) {
		Intent intent = new android.content.Intent(ControlInfoActivity.this, ChecklistActivity.class);
		startActivity(intent);
		finish();
		// Animate transitions
		overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
	}
}
