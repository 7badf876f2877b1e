/*
 * Lets the user edit and store a host name, a user name, a language code and an hours:minutes
 * timer in the default shared preferences, then moves on to FullscreenActivity. onCreate loads the
 * stored values into the widgets, and tapping or focusing the time text field opens a 24-hour
 * TimePicker dialog whose save button writes the chosen time back as zero-padded "HH:MM" text.
 * clickSend reads the widgets, checks them, parses that text back into hours and minutes, and
 * commits all six keys before starting the next screen and finishing this one. The timerHour and
 * timerMinutes fields only preset the dialog; the text carries the time to clickSend.
 */
package alreno.com.calleridapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Shown while clickSend writes preferences; created lazily and set back to null once
     * dismissed.
     */
    private ProgressDialog progress;
    private EditText editTextHostname;
    private EditText editTextUsername;
    /**
     * A text field, not a picker, holding the time as "HH:MM"; clickSend splits this text on the
     * colon, so it must stay two integers joined by one colon.
     */
    private EditText timePicker;
    private Spinner spinnerLanguage;
    /**
     * The time dialog currently open, if any; kept so a repeated click can dismiss it before a new
     * one is built.
     */
    private AlertDialog alertDialog;

    private String hostName;
    private String username;
    private String language;

    /**
     * Hour and minute last chosen in the dialog, in the 0-23 and 0-59 ranges a 24-hour TimePicker
     * returns; they preset the picker each time it opens.
     */
    private int timerHour;
    private int timerMinutes;
    /**
     * Stored duration in milliseconds, in the form clickSend computes from hours and minutes.
     */
    private Long timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // getting widgets
        editTextHostname = findViewById(R.id.editTextHostname);
        editTextUsername = findViewById(R.id.editTextUsername);
        spinnerLanguage = findViewById(R.id.spinnerLanguage);
        timePicker = findViewById(R.id.timePicker);

        // Spinner Drop down elements
        List<String> languages = new ArrayList<String>();
        // Order matters: index 0 maps to "en" and index 1 to "tr", both when restoring the
        // selection below and in clickSend.
        languages.add("English"); // en
        languages.add("Türkçe"); // tr

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_language, languages);
        dataAdapter.setDropDownViewResource(R.layout.dropdown_language);
        spinnerLanguage.setAdapter(dataAdapter);

        // getting saved values
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        hostName = sharedpreferences.getString("hostName", null);
        username = sharedpreferences.getString("username", null);
        // Defaults: null host and user name, "en" language, a timer of 0 and a time of 00:00.
        language = sharedpreferences.getString("language", "en");
        timer = sharedpreferences.getLong("timer", 0);
        timerHour = sharedpreferences.getInt("timerHour", 0);
        timerMinutes = sharedpreferences.getInt("timerMinutes", 0);

        // adding to timePicker text
        String hour; String minute;
        // Pads single digits to two, e.g. hour 7 and minute 5 give "07:05", while 14 and 30 give
        // "14:30".
        if (timerHour > 9){
            hour = String.valueOf(timerHour);
        } else {
            hour = "0"+timerHour;
        }
        if (timerMinutes > 9) {
            minute = String.valueOf(timerMinutes);
        } else {
            minute = "0"+timerMinutes;
        }
        timePicker.setText(hour+":"+minute);

        // timePicker focus change
        timePicker.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus opens the dialog just as a click would, so moving focus into the
                // field also leads to the picker.
                if (b){
                    timePicker.callOnClick();
                }
            }
        });

        // click event
        timePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dismiss any dialog still showing, so repeated clicks never stack two pickers.
                if (alertDialog != null && alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
                alertDialog = null;

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                // Not cancellable, so the dialog closes only through the cancel image or the save
                // button.
                builder.setCancelable(false);
                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.dialog_time_picker, null);
                builder.setView(dialogLayout);

                ConstraintLayout cancelImage = dialogLayout.findViewById(R.id.cancelImage);
                Button timePickerSaveButton = dialogLayout.findViewById(R.id.timePickerSaveButton);
                // One-element array holding the picker, read later by the save listener.
                TimePicker[] picker = new TimePicker[] { dialogLayout.findViewById(R.id.numberPicker1)};
                picker[0].setIs24HourView(true);

                // setting data
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    picker[0].setHour(timerHour);
                    picker[0].setMinute(timerMinutes);
                } else{
                    picker[0].setCurrentHour(timerHour);
                    picker[0].setCurrentMinute(timerMinutes);
                }

                // cancel button
                cancelImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling leaves timerHour, timerMinutes and the field text unchanged.
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                });

                //save
                timePickerSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            timerHour = picker[0].getHour();
                            timerMinutes = picker[0].getMinute();
                        } else{
                            timerHour = picker[0].getCurrentHour();
                            timerMinutes = picker[0].getCurrentMinute();
                        }

                        String timerHr;
                        String timerMin;
                        if (timerHour > 9){
                            timerHr = String.valueOf(timerHour);
                        } else {
                            timerHr = "0"+timerHour;
                        }
                        if (timerMinutes > 9) {
                            timerMin = String.valueOf(timerMinutes);
                        } else {
                            timerMin = "0"+timerMinutes;
                        }

                        // clickSend reads only this text, so this update is what gets saved.
                        timePicker.setText(timerHr+":"+timerMin);
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                });
                // show() builds, displays and returns the dialog, so alertDialog is set before
                // either button can be clicked.
                alertDialog = builder.show();
                alertDialog.setCanceledOnTouchOutside(false);

            }
        });

        // setting data
        editTextHostname.setText(hostName);
        editTextUsername.setText(username);
        // Any stored code other than "en" selects index 1.
        boolean selection = language.equals("en");
        spinnerLanguage.setSelection(selection ? 0 : 1);

        if (progress != null && progress.isShowing()) progress.dismiss();
        progress = null;

    }

    // back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }

    /**
     * Click handler; the tapped view is not read. It checks host name, then user name, then
     * spinner position, showing a toast for the first check that fails, and saves and leaves only
     * when all three pass.
     */
    public void clickSend(View view){

        // getting entered values
        hostName = editTextHostname.getText().toString();
        username = editTextUsername.getText().toString();
        int selectedLanguage = spinnerLanguage.getSelectedItemPosition();

        if (hostName.length() > 0){

            if (username.length() > 0){

                // getSelectedItemPosition returns -1 when nothing is selected; only positions 0
                // and 1 map to language codes.
                if (selectedLanguage >= 0 && selectedLanguage <= 1){

                    // chcking for progressdialog
                    if (progress == null ){
                        progress = new ProgressDialog(this);
                        progress.setTitle(getResources().getString(R.string.loading));
                        progress.setMessage(getResources().getString(R.string.saving_hostname));
                        progress.setCancelable(false);
                        progress.setCanceledOnTouchOutside(false);
                        progress.setIndeterminate(false);
                        progress.setMax(1);
                        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    }
                    progress.show();

                    // setting data
                    int hours; int mins;
                    // E.g. "01:30" gives hours 1, mins 30 and timer 3600000 + 1800000 = 5400000
                    // ms; the largest time, 23:59, gives 86340000, well inside int range before
                    // widening to long.
                    String[] timerArray = (String.valueOf(timePicker.getText())).split(":");
                    hours = Integer.parseInt(timerArray[0]);
                    mins = Integer.parseInt(timerArray[1]);
                    long timer = (3600000*hours) + (60000*mins);

                    SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor settings = sharedpreferences.edit();
                    settings.putString("hostName", hostName);
                    settings.putString("username", username);
                    language = selectedLanguage == 0 ? "en" : "tr";
                    Log.e("timerHour",hours+" - "+mins);
                    Log.e("language", selectedLanguage+" - "+language);
                    settings.putString("language", language);
                    settings.putLong("timer", timer);
                    settings.putInt("timerHour", hours);
                    settings.putInt("timerMinutes", mins);
                    // commit() writes synchronously, so the values are stored before
                    // FullscreenActivity is started.
                    settings.commit();

                    // starting FullscreenActivity
                    Intent fullScreenIntent = new Intent(this, FullscreenActivity.class);
                    startActivity(fullScreenIntent);

                    // Finishing removes this screen from the back stack, so pressing back on the
                    // next screen does not return here.
                    this.finish();
                    if (progress != null && progress.isShowing()) progress.dismiss();
                    progress = null;

                } else {
                    Toast.makeText(this, getResources().getString(R.string.choose_language_preference), Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, getResources().getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, getResources().getString(R.string.valid_username), Toast.LENGTH_SHORT).show();
        }
    }
}
