/*
 * Splash screen that applies the saved language, shows a logo and then a progress bar on a timed
 * chain, and then asks for READ_PHONE_STATE followed by READ_CALL_LOG. Once both are held it
 * starts MainActivity and finishes. One handler drives the chain: onPostCreate schedules the logo,
 * the logo step schedules the progress bar, and the progress step schedules the first permission
 * check. When a permission is denied, either a rationale dialog restarts the checks from its OK
 * button, or, if the system will no longer prompt, a dialog offers the app's settings page, and
 * onResume re-checks after returning from it. The two granted flags record what each check or
 * request result found.
 */
package alreno.com.calleridapp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public class FullscreenActivity extends AppCompatActivity {

    /**
     * Updated on every check and every request result; doPermissionsCallLog and doLastControls
     * read them to decide whether to leave the splash screen.
     */
    private boolean isReadPhoneStateGranted = false, isCallLogGranted = false;
    /**
     * Set just before the settings page opens, so that only the next onResume re-runs the checks,
     * once.
     */
    private boolean isSettingsOpened = false;

    private ImageView loadingLogo;
    private ProgressBar loadingProgressBar;

    /**
     * Every splash step is posted to this one handler, so onDestroy can drop all pending steps
     * with a single call.
     */
    private final Handler mSplashHandler = new Handler();
    private final Runnable mShowLogoRunnable = new Runnable() {
        @Override
        public void run() {

            loadingLogo.setVisibility(View.VISIBLE);
            delayedShow(2);

        }
    };

    private final Runnable mShowProgressRunnable = new Runnable() {
        @Override
        public void run() {

            loadingProgressBar.setVisibility(View.VISIBLE);
            delayedShow(3);

        }
    };

    private final Runnable mAskPermissionsRunnable = new Runnable() {
        @Override
        public void run() {

            doPermissionsPhoneState();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply the language chosen in the preferences

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "en" when no language was saved; the stored value is used as a Locale
        // language code.
        String localeString = sharedPreferences.getString("language", "en");
        Locale locale = new Locale(localeString);
        Locale.setDefault(locale);
        // Applied before setContentView, so the layout and every later getString use the chosen
        // language.
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        setContentView(R.layout.activity_fullscreen);

        // keep screen on without opening settings

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requested orientation for screen is fixed

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // find views of the loading screen

        loadingLogo = findViewById(R.id.loadingLogo);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // back from this app's details settings: check the permissions again
        if (isSettingsOpened) {
            isSettingsOpened = false;
            // The user may have granted or still refused permissions on the settings page, so the
            // whole check starts again from the first permission.
            doPermissionsPhoneState();
        }
    }

    @Override
    protected void onDestroy() {
        // the splash steps must not run after the activity is gone
        mSplashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // handle shows

        delayedShow(1);

    }

    // used to recreate activity when changing language

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recreating reruns onCreate, which reapplies the saved language, and onPostCreate, which
        // starts the splash chain from the logo again.
        recreate();

    }

    /**
     * First check in the chain. If READ_PHONE_STATE is held it moves straight to the call log
     * check; otherwise it requests it with code 1, and the answer comes back in
     * onRequestPermissionsResult.
     */
    private void doPermissionsPhoneState() {

        // ask for permission to check incoming calls

        if (ContextCompat.checkSelfPermission(FullscreenActivity.this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            isReadPhoneStateGranted = false;

            ActivityCompat.requestPermissions(FullscreenActivity.this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    1);
        } else {

            isReadPhoneStateGranted = true;

            doPermissionsCallLog();
        }

    }

    /**
     * Second check. It requests READ_CALL_LOG with code 2 if that is missing; if it is held and
     * the phone state flag is also set, it opens MainActivity, otherwise it goes back to the first
     * check.
     */
    private void doPermissionsCallLog() {

        // ask for permission to read call log

        if (ContextCompat.checkSelfPermission(FullscreenActivity.this,
                Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {

            isCallLogGranted = false;

            ActivityCompat.requestPermissions(FullscreenActivity.this,
                    new String[]{Manifest.permission.READ_CALL_LOG},
                    2);
        } else {

            isCallLogGranted = true;

            if (isReadPhoneStateGranted) {

                // finish() removes the splash screen from the back stack, so Back from
                // MainActivity does not return here.
                startActivity(new Intent(FullscreenActivity.this, MainActivity.class));
                finish();

            } else
                doPermissionsPhoneState();

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Codes 1 and 2 match the two request calls above; any other code does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(FullscreenActivity.this,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, continue with the call log permission

                    isReadPhoneStateGranted = true;

                    doPermissionsCallLog();

                } else {

                    // permission denied, explain and ask again

                    isReadPhoneStateGranted = false;

                    // After a denial, a false rationale result means the system will not show the
                    // prompt again, so only the settings page can grant the permission.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.READ_PHONE_STATE)) {
                        // user denied flagging NEVER ASK AGAIN
                        displayNeverAskAgainDialog(1);

                    } else {
                        Log.e("TAG", "READ_PHONE_STATE No Permission granted");

                        // The dialog cannot be cancelled and its only button is OK, so dismissing
                        // it always restarts the checks.
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(FullscreenActivity.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.warning));

                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.dialog_processing, null);
                        alertDialog.setView(dialogView);

                        TextView dialogResult = dialogView.findViewById(R.id.dialogResult);
                        dialogResult.setText(getResources().getString(R.string.warning_phone_state));

                        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
                        // The shared processing layout is reused only for its message, so its
                        // spinner is hidden.
                        progressBar.setVisibility(View.GONE);

                        // Setting OK Button
                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // ask for the permissions again
                                Log.e("OK", "clicked");
                                doPermissionsPhoneState();
                            }
                        });

                        // Showing Alert Message
                        AlertDialog dialog = alertDialog.show();
                        dialog.setCanceledOnTouchOutside(false);

                    }

                }
                // Ends case 1 so that it does not fall through into case 2.
                return;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(FullscreenActivity.this,
                        Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, check the remaining permissions

                    isCallLogGranted = true;

                    // Goes through doLastControls, which re-reads both flags, rather than opening
                    // MainActivity directly.
                    doLastControls();

                } else {

                    // permission denied, explain and ask again

                    isCallLogGranted = false;

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.READ_CALL_LOG)) {

                        // user denied flagging NEVER ASK AGAIN
                        displayNeverAskAgainDialog(2);

                    } else {
                        Log.e("TAG", "READ_CALL_LOG No Permission granted");

                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(FullscreenActivity.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.warning));

                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.dialog_processing, null);
                        alertDialog.setView(dialogView);

                        TextView dialogResult = dialogView.findViewById(R.id.dialogResult);
                        dialogResult.setText(getResources().getString(R.string.warning_call_logs));

                        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
                        progressBar.setVisibility(View.GONE);

                        // Setting OK Button
                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // ask for the permissions again
                                Log.e("OK", "clicked");
                                // Restarts from the phone state check, which passes straight on to
                                // the call log request when phone state is already held.
                                doPermissionsPhoneState();
                            }
                        });

                        // Showing Alert Message
                        AlertDialog dialog = alertDialog.show();
                        dialog.setCanceledOnTouchOutside(false);

                    }

                }
            }

        }
    }

    /**
     * A state of 1 selects the phone state text, and any other value selects the call log text.
     * The positive button opens this app's settings page; Cancel only closes the dialog and sets
     * nothing.
     */
    private void displayNeverAskAgainDialog(int state) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = "";

        if (state == 1)
            message = getResources().getString(R.string.warning_phone_state);
        else
            message = getResources().getString(R.string.warning_call_logs);

        message += "\n\n" + getResources().getString(R.string.permit_permission) + "\n\n" +
                getResources().getString(R.string.direction_permission);

        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.permit_manually), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI with this app's package name tells the settings screen which
                // app's details page to open.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                // Set before startActivity, so that the onResume that follows the return from
                // settings re-checks permissions.
                isSettingsOpened = true;
                startActivity(intent);

            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Goes back to whichever permission is still missing, in phone state then call log order, and
     * opens MainActivity only when both flags are set.
     */
    private void doLastControls() {

        if (!isReadPhoneStateGranted)
            doPermissionsPhoneState();
        else if (!isCallLogGranted)
            doPermissionsCallLog();
        else {
            startActivity(new Intent(FullscreenActivity.this, MainActivity.class));
            finish();
        }

    }

    /**
     * Step 1 shows the logo after 250 ms, step 2 shows the progress bar after 750 ms, and any
     * other step starts the permission check after 1500 ms, which is about 2.5 seconds after
     * onPostCreate in total. Each step removes its own pending runnable before posting, so calling
     * it again reschedules that step instead of queuing a second one.
     */
    private void delayedShow(int step) {

        if (step == 1) {
            mSplashHandler.removeCallbacks(mShowLogoRunnable);
            mSplashHandler.postDelayed(mShowLogoRunnable, 250);
        } else if (step == 2) {
            mSplashHandler.removeCallbacks(mShowProgressRunnable);
            mSplashHandler.postDelayed(mShowProgressRunnable, 750);
        } else {
            mSplashHandler.removeCallbacks(mAskPermissionsRunnable);
            mSplashHandler.postDelayed(mAskPermissionsRunnable, 1500);
        }

    }

}
