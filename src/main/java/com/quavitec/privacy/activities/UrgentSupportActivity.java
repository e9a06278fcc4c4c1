/*
 * Stores an emergency text and up to five phone numbers, then sends that text by SMS to every
 * filled-in number, adding the last GPS position as a map link when one is known. All values live
 * in the default SharedPreferences. Text watchers copy each edit into its key, onCreate restores
 * the keys into the fields, and the send button reads the keys back rather than the fields.
 * Picking a contact is a round trip: an add button records its slot under contactClickDetails,
 * then onActivityResult reads that key to fill the matching field and key.
 */
package com.quavitec.privacy.activities;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.privacy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for the emergency SMS feature; the up arrow and the back key both lead to MainActivity
 * rather than to whatever screen was below.
 */
public class UrgentSupportActivity extends AppCompatActivity {

    /**
     * Application context, used for the permission checks and toasts inside the send listener,
     * where this would refer to the listener.
     */
    public Context mContext;

    /**
     * Request code for the contact picker; onActivityResult ignores results with any other code.
     */
    public static final int PICK_CONTACT = 1;
    /**
     * Permission request codes; only PERMISSIONS_REQUEST_READ_CONTACTS gets special handling in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    public static final int PERMISSION_SEND_SMS = 123;
    public static final int PERMISSION_FINE_LOCATION = 99;

    /**
     * Add buttons, paired by number with the txt_contact fields below; button n fills txt_contact
     * n.
     */
    public ImageButton imageButton_add_1;
    public ImageButton imageButton_add_2;
    public ImageButton imageButton_add_3;
    public ImageButton imageButton_add_4;
    public ImageButton imageButton_add_5;
    /**
     * Editable emergency text; its content is mirrored into the smsContentConstant preference.
     */
    public EditText smscontent;
    public EditText txt_contact1;
    public EditText txt_contact2;
    public EditText txt_contact3;
    public EditText txt_contact4;
    public EditText txt_contact5;

    /**
     * Tapping this layout sends the message to every stored number.
     */
    public LinearLayout sendMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urgent_support);

        // Taken after setContentView so the send listener and checks have a context that outlives
        // this activity.
        mContext = getApplicationContext();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Shared by every listener below, so all reads and writes go through the same default
        // preferences file.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //Request permission from the user
        requestPermission();

        smscontent = findViewById(R.id.smscontent);

        // An empty or missing preference counts as unset, so clearing the text fully makes the
        // default string come back on the next launch.
        if (!TextUtils.isEmpty(prefs.getString("smsContentConstant",""))){
            smscontent.setText(prefs.getString("smsContentConstant",""));
        }else{
            smscontent.setText(R.string.txt_urgent_support_sms);
            // Stores the default so the send button, which reads only preferences, has a text even
            // if the user never edits the field.
            prefs.edit().putString("smsContentConstant",smscontent.getText().toString()).apply();
        }

        // Attached after the text is restored, so restoring the saved value does not trigger a
        // write.
        smscontent.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strContactDetails = s.toString();
                // Each keystroke commits the full current text; the remove and put are separate
                // apply calls, and the put leaves the new text as the stored value.
                prefs.edit().remove("smsContentConstant").apply();
                prefs.edit().putString("smsContentConstant",strContactDetails).apply();

            }

            public void afterTextChanged(Editable s) {}
        });

        imageButton_add_1= findViewById(R.id.imageButton_add_1);
        imageButton_add_2= findViewById(R.id.imageButton_add_2);
        imageButton_add_3= findViewById(R.id.imageButton_add_3);
        imageButton_add_4= findViewById(R.id.imageButton_add_4);
        imageButton_add_5= findViewById(R.id.imageButton_add_5);

        txt_contact1= findViewById(R.id.txt_contact1);
        txt_contact2= findViewById(R.id.txt_contact2);
        txt_contact3= findViewById(R.id.txt_contact3);
        txt_contact4= findViewById(R.id.txt_contact4);
        txt_contact5= findViewById(R.id.txt_contact5);

        // Restores only non-empty numbers, and does it before the watchers are attached below, so
        // restoring writes nothing back.
        if(!TextUtils.isEmpty(prefs.getString("contact1Details",""))){
            txt_contact1.setText(prefs.getString("contact1Details",""));
        }
        if(!TextUtils.isEmpty(prefs.getString("contact2Details",""))){
            txt_contact2.setText(prefs.getString("contact2Details",""));
        }
        if(!TextUtils.isEmpty(prefs.getString("contact3Details",""))){
            txt_contact3.setText(prefs.getString("contact3Details",""));
        }
        if(!TextUtils.isEmpty(prefs.getString("contact4Details",""))){
            txt_contact4.setText(prefs.getString("contact4Details",""));
        }
        if(!TextUtils.isEmpty(prefs.getString("contact5Details",""))){
            txt_contact5.setText(prefs.getString("contact5Details",""));
        }



        // The slot key has to be saved in preferences because the contact picker is another
        // activity; onActivityResult later reads contactClickDetails to know which field to fill.
        // The same pattern repeats for slots 2 to 5.
        imageButton_add_1.setOnClickListener(v -> {
            prefs.edit().putString("contactClickDetails","contact1Details").apply();
            contactClick();
        });

        imageButton_add_2.setOnClickListener(v -> {
            prefs.edit().putString("contactClickDetails","contact2Details").apply();
            contactClick();
        });

        imageButton_add_3.setOnClickListener(v -> {
            prefs.edit().putString("contactClickDetails","contact3Details").apply();
            contactClick();
        });

        imageButton_add_4.setOnClickListener(v -> {
            prefs.edit().putString("contactClickDetails","contact4Details").apply();
            contactClick();
        });

        imageButton_add_5.setOnClickListener(v -> {
            prefs.edit().putString("contactClickDetails","contact5Details").apply();
            contactClick();
        });

        // Each field keeps its own preference key up to date on every change. That includes
        // changes made by setText in onActivityResult, so a picked number is written both here and
        // there.
        txt_contact1.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strContactDetails = s.toString();
                prefs.edit().remove("contact1Details").apply();
                prefs.edit().putString("contact1Details",strContactDetails).apply();

            }

            public void afterTextChanged(Editable s) {}
        });

        txt_contact2.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strContactDetails = s.toString();
                prefs.edit().remove("contact2Details").apply();
                prefs.edit().putString("contact2Details",strContactDetails).apply();

            }

            public void afterTextChanged(Editable s) {}
        });

        txt_contact3.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strContactDetails = s.toString();
                prefs.edit().remove("contact3Details").apply();
                prefs.edit().putString("contact3Details",strContactDetails).apply();

            }

            public void afterTextChanged(Editable s) {}
        });

        txt_contact4.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strContactDetails = s.toString();
                prefs.edit().remove("contact4Details").apply();
                prefs.edit().putString("contact4Details",strContactDetails).apply();

            }

            public void afterTextChanged(Editable s) {}
        });

        txt_contact5.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strContactDetails = s.toString();
                prefs.edit().remove("contact5Details").apply();
                prefs.edit().putString("contact5Details",strContactDetails).apply();

            }

            public void afterTextChanged(Editable s) {}
        });

        sendMessage = findViewById(R.id.sendMessage);
        // Sends only when a location permission and SEND_SMS are held; if either is missing, the
        // click does nothing and shows no message.
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View view) {

                String smc = null;
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Either fine or coarse location is enough to pass this check, even though the
                // lookup below uses the GPS provider.
                if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    return;
                }
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }


                // Reads the text from preferences, which the watcher keeps equal to the field.
                String mymsg = prefs.getString("smsContentConstant","");
                // Only the GPS provider's cached fix is used, and no new fix is requested. For
                // example, latitude 48.2 and longitude 16.3 produce the suffix q=48.2,16.3; with
                // no cached fix the message is sent without a location.
                Location locgps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (locgps!=null) {
                    double slatitude = locgps.getLatitude();
                    double slongitude = locgps.getLongitude();

                    smc = mymsg + " My location is :https://maps.google.com/?q=" + slatitude + "," + slongitude;

                } else
                    smc = mymsg;
                Toast.makeText(mContext, "Message Sending...", Toast.LENGTH_SHORT).show();
                // PendingIntent that reopens this activity; it is the sent callback for the final
                // part only.
                Intent intent = new Intent(mContext, UrgentSupportActivity.class);


                PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);
                SmsManager sms = SmsManager.getDefault();
                // Splits text longer than one SMS into parts. For three parts, sentIntents becomes
                // [null, null, pi], so the callback fires once, after the last part.
                ArrayList<String> parts = sms.divideMessage(smc);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(i == parts.size() - 1 ? pi : null);
                }



                // The same parts and callback list are reused for each slot, and empty slots are
                // skipped. The toast after each send appears as soon as sendMultipartTextMessage
                // returns, without waiting for the sent result.
                if(!TextUtils.isEmpty(prefs.getString("contact1Details",""))) {
                    sms.sendMultipartTextMessage(prefs.getString("contact1Details",""), null, parts, sentIntents, null);
                    Toast.makeText(getApplicationContext(), "Contact 1: Message Sent successfully!", Toast.LENGTH_LONG).show();
                }

                if(!TextUtils.isEmpty(prefs.getString("contact2Details",""))) {
                    sms.sendMultipartTextMessage(prefs.getString("contact2Details",""), null, parts, sentIntents, null);
                    Toast.makeText(getApplicationContext(), "Contact 2: Message Sent successfully!", Toast.LENGTH_LONG).show();
                }

                if(!TextUtils.isEmpty(prefs.getString("contact3Details",""))) {
                    sms.sendMultipartTextMessage(prefs.getString("contact3Details",""), null, parts, sentIntents, null);
                    Toast.makeText(getApplicationContext(), "Contact 3: Message Sent successfully!", Toast.LENGTH_LONG).show();
                }

                if(!TextUtils.isEmpty(prefs.getString("contact4Details",""))) {
                    sms.sendMultipartTextMessage(prefs.getString("contact4Details",""), null, parts, sentIntents, null);
                    Toast.makeText(getApplicationContext(), "Contact 4: Message Sent successfully!", Toast.LENGTH_LONG).show();
                }

                if(!TextUtils.isEmpty(prefs.getString("contact5Details",""))) {
                    sms.sendMultipartTextMessage(prefs.getString("contact5Details",""), null, parts, sentIntents, null);
                    Toast.makeText(getApplicationContext(), "Contact 5: Message Sent successfully!", Toast.LENGTH_LONG).show();
                }

            }
        });



    }

    /**
     * Opens the contact picker only when READ_CONTACTS, SEND_SMS and fine location are all held.
     * Otherwise it asks for the first missing permission alone and returns, so the user must tap
     * the add button again after granting.
     */
    private void contactClick() {
        if (checkSelfPermission(
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
            return;
        }
        if ((checkSelfPermission(Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.SEND_SMS}, PERMISSION_SEND_SMS);
            return;
        }
        if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_FINE_LOCATION);
            return;
        }
        // Picks from the contacts list; the result comes back to onActivityResult with request
        // code PICK_CONTACT.
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(i, PICK_CONTACT);
    }

    /**
     * Turns a picked contact into a phone number and stores it in the slot named by
     * contactClickDetails. A cancelled pick or any other request code does nothing.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                Cursor cursor;
                String phoneNumber = null;

                // Queries the picked contact's own row by the URI returned from the picker, to
                // read its _ID, HAS_PHONE_NUMBER and DISPLAY_NAME columns.
                cursor = managedQuery(data.getData(), null, null, null, null);

                if (cursor.moveToFirst()) {
                    String id =
                            cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                    String hasPhone =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    // HAS_PHONE_NUMBER is read as a string, and "1" means at least one number
                    // exists; any other value shows "No number found."
                    if (hasPhone.equalsIgnoreCase("1")) {
                        // Looks up the Phone data rows for this contact id and takes the first
                        // row. data1 is the Phone number column, so a contact with several numbers
                        // gives whichever row the provider returns first.
                        Cursor ph = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        ph.moveToFirst();

                        phoneNumber = ph.getString(ph.getColumnIndex("data1"));
                        ph.close();

                        // Exactly one of the five branches matches the saved slot key. If the key
                        // is missing or unexpected, the number is found but no field changes, yet
                        // the success toast below still shows.
                        String contactClick = prefs.getString("contactClickDetails","");

                        if(contactClick.equalsIgnoreCase("contact1Details")){
                            txt_contact1.setText(phoneNumber);

                            prefs.edit().remove("contact1Details").apply();
                            prefs.edit().putString("contact1Details",phoneNumber).apply();
                        }
                        if(contactClick.equalsIgnoreCase("contact2Details")){
                            txt_contact2.setText(phoneNumber);

                            prefs.edit().remove("contact2Details").apply();
                            prefs.edit().putString("contact2Details",phoneNumber).apply();
                        }
                        if(contactClick.equalsIgnoreCase("contact3Details")){
                            txt_contact3.setText(phoneNumber);

                            prefs.edit().remove("contact3Details").apply();
                            prefs.edit().putString("contact3Details",phoneNumber).apply();
                        }
                        if(contactClick.equalsIgnoreCase("contact4Details")){
                            txt_contact4.setText(phoneNumber);

                            prefs.edit().remove("contact4Details").apply();
                            prefs.edit().putString("contact4Details",phoneNumber).apply();
                        }
                        if(contactClick.equalsIgnoreCase("contact5Details")){
                            txt_contact5.setText(phoneNumber);

                            prefs.edit().remove("contact5Details").apply();
                            prefs.edit().putString("contact5Details",phoneNumber).apply();
                        }

                        String name =
                                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        Toast.makeText(this, "Contact number for " + name + " successfully added", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "No number found.", Toast.LENGTH_LONG)
                                .show();
                    }

                }
            }
        }
    }

    /**
     * Returns the most precise cached fix from all enabled providers, or null if none has one or
     * neither location permission is held. A smaller getAccuracy() value means a smaller error
     * radius, so with GPS at 20 m and network at 500 m the GPS fix wins.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            // Checked inside the loop, so with no enabled providers the method returns null
            // without checking permissions.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return null;


            }
            Location l = mLocationManager.getLastKnownLocation(provider);
            // Providers that have no cached fix are skipped.
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {

                bestLocation = l;
            }
        }
        if (bestLocation == null) {
            return null;
        }
        return bestLocation;
    }

    /**
     * All missing permissions are gathered into a single request, with READ_CONTACTS first when
     * it is missing.
     */
    private void requestPermission() {
        List<String> missing = new ArrayList<>();
        if (checkSelfPermission(
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            missing.add(Manifest.permission.READ_CONTACTS);
        }
        if ((checkSelfPermission(Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED)) {
            missing.add(Manifest.permission.SEND_SMS);
        }
        if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // When every permission is held, no dialog is shown.
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]),
                    missing.contains(Manifest.permission.READ_CONTACTS) ? PERMISSIONS_REQUEST_READ_CONTACTS : PERMISSION_SEND_SMS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the up arrow is handled. Because there is no break, the call still falls through to
        // super after onBackPressed has finished this activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Starts MainActivity explicitly instead of returning to the previous screen, then
        // finishes this one and plays the slide animation.
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }



    /**
     * Handles only the combined request made with the contacts code, and only its first result,
     * which is READ_CONTACTS because requestPermission adds it first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // When contacts access is granted, requestPermission runs again and asks once more for
            // any of SMS or location still missing. That follow-up uses PERMISSION_SEND_SMS, so
            // its result passes through here without action.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //READ_CONTACTS permission granted, ask for the remaining ones
                requestPermission();
            } else {
                // Shown when contacts access is denied; nothing else is asked for in that case.
                Toast.makeText(this, "Until you grant the permission, we canot display the names", Toast.LENGTH_SHORT).show();
            }
        }
    }


}
