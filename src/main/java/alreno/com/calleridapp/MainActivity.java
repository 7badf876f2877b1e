/*
 * Runs the caller-ID main screen. On creation it reads saved settings, applies the chosen
 * language, restores the saved call list into the counters and log list, and starts StartTask.
 * StartTask sends the user to SettingsActivity when the host name or username is missing.
 * Otherwise it runs TestAsync, which opens a TCP connection to the host to check that it is
 * reachable. After a successful startup check, the license service is queried for the username,
 * and CallService is started once this device's ANDROID_ID matches or is activated through
 * checkDevice. The dialog, toast, socket, lists and service intent are shared fields that every
 * step dismisses, replaces or reuses.
 */
package alreno.com.calleridapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.AnalyticsListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;
    public static Button callBadge;
    public static ImageView callBadgeDots;
    private Button buttonService;
    /**
     * serialID holds this device's ANDROID_ID, set in onCreate. companyName is filled from the
     * license response's customerdetail object.
     */
    public static String serialID, companyName;
    /**
     * Set from customerdetail.manager_object of the matching license entry, in either the
     * activation branch or the serial-match branch.
     */
    public static JSONObject managerObject;
    /**
     * Gates clickService. In the shown code it becomes true only in checkDevice's success handler
     * and is reset to false whenever no matching license is found.
     */
    private boolean license = false;
    private String username, callListString, language;
    private Context context;
    public static Toast toast;
    /**
     * Static so onDestroy and both TestAsync callbacks see the same connection. TestAsync nulls it
     * after a successful close.
     */
    public static Socket socket;
    private static String hostName;
    /**
     * Rebuilt empty on every onCreate. missedList holds the same CallClass objects as callList,
     * restricted to those whose isMissed() is true.
     */
    public static ArrayList<CallClass> callList, missedList;
    public static Intent serviceIntent;
    private AlertDialog alertDialog;
    /**
     * Set to true in onCreate; the shown code never reads it.
     */
    public static boolean isStarted;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the activity on any configuration change delivered here, so onCreate runs again
        // and re-applies the saved locale, views and startup check.
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Permit all operations (including network) on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Lifts thread-policy checks for the main thread, so blocking work such as the license
        // callbacks' UI-side calls is not rejected by StrictMode.
        StrictMode.setThreadPolicy(policy);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout is locked to portrait and the screen stays on while this activity is visible.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Kayıtlı ayarlar SharedPreferences'tan okunuyor.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Key local'de mevcut değilse getString verilen varsayılan değeri döndürür.
        hostName = preferences.getString("hostName", null);
        // A null username or hostName is the signal StartTask uses to redirect to settings, so
        // these defaults must stay null rather than empty strings.
        username = preferences.getString("username", null);
        // An empty default makes the restore block below skip parsing, which leaves both lists
        // empty.
        callListString = preferences.getString("callList", "");
        language = preferences.getString("language", "en");

        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Later getString and getResources lookups in this activity resolve in the saved language,
        // which defaults to "en".
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        context = MainActivity.this;
        buttonService = findViewById(R.id.buttonService);
        callLogs = findViewById(R.id.callLogs);
        totalSuccCalls = findViewById(R.id.totalSuccCalls);
        totalMissedCalls = findViewById(R.id.totalMissedCalls);
        callBadge = findViewById(R.id.callBadge);
        callBadgeDots = findViewById(R.id.callBadgeDots);

        callList = new ArrayList<>();
        missedList = new ArrayList<>();
        serviceIntent = new Intent(context, CallService.class);

        // The field is still null at this point on a freshly created instance, so this mainly
        // keeps the rule that only one tracked dialog is ever shown.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        alertDialog = null;

        isStarted = true;

        // This progress dialog has no OK button and cannot be cancelled. It stays until a later
        // step dismisses or replaces it, for example the host-name redirect, the serial match,
        // checkDevice or a license-not-found dialog.
        dialogMaker(getResources().getString(R.string.connecting), getResources().getString(R.string.connecting_server), true, false);

        try {
            // Each stored element becomes a CallClass. If any element fails to parse, the
            // JSONException stops the loop, so entries before it are kept and later ones are
            // dropped.
            if (callListString.length() > 0) {
                // Kayıtlı arama listesi JSON dizisinden yükleniyor
                JSONArray tempArray = new JSONArray(callListString);
                for (int i = 0; i < tempArray.length(); i++) {
                    CallClass cc = new CallClass(tempArray.getJSONObject(i));
                    callList.add(cc);
                    if (cc.isMissed()) missedList.add(cc);
                    // Counters are refreshed on every iteration, so the final values reflect the
                    // whole list. For example, 3 stored calls with 1 missed show 2 successful, 1
                    // missed and a badge of "3".
                    totalSuccCalls.setText(String.valueOf(callList.size() - missedList.size()));
                    totalMissedCalls.setText(String.valueOf(missedList.size()));
                    if (callList.size() > 0) {
                        callBadge.setVisibility(View.VISIBLE);
                        callBadgeDots.setVisibility(View.VISIBLE);
                        callBadge.setText(String.valueOf(callList.size()));
                    } else {
                        callBadge.setVisibility(View.GONE);
                        callBadgeDots.setVisibility(View.GONE);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

//        Arama loglarını listelemek için GridLayoutManager yapısını kullandık
//        Parametre olarak 1 verdik çünkü string loglarımız için tek sütunlu formu yeterli
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1) {
            @Override
            public boolean canScrollVertically() {
                // The main-screen list never scrolls itself. Tapping any item opens clickLogs,
                // which shows the same callList in a dialog list without this restriction.
                return false;
            }
        };

//        layoutManager ta ki arama loglarını düzenli bir layout'ta göstermek için düzenledik
        callLogs.setLayoutManager(layoutManager);

//        Arama logları arasına Devider koyarak daha düzenli bir formatta göstermiş olduk
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        callLogs.addItemDecoration(dividerItemDecoration);

//        Öğe boyutları sabit olduğu için setHasFixedSize true yapıldı
        callLogs.setHasFixedSize(true);

//        Arama logları LogAdapter ile listeleniyor; öğeye tıklanınca log penceresi açılır
        adapter = new LogAdapter(this, callList, new LogAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CallClass item) {
                // The clicked item is ignored; every click opens the full log dialog.
                clickLogs(findViewById(R.id.callLogs));
            }
        });

        callLogs.setAdapter(adapter);

//        Çağrı listesi boşsa RecyclerView gizlenir
        if (callList.size() == 0) {
            // An empty restored list hides the RecyclerView entirely rather than showing an empty
            // area.
            callLogs.setVisibility(View.GONE);
        } else {
            callLogs.setVisibility(View.VISIBLE);
        }

        serialID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is the device identity compared against each license's "serial" extra_data
        // entry and sent by checkDevice.
        Log.e("serialID", serialID);

        Crashlytics.setUserIdentifier(serialID);
        Crashlytics.setString("last_action", "main_created");
        Crashlytics.log("main_created");

        // The startup check runs off the UI thread. Its UI work is posted back through
        // runOnUiThread.
        new StartTask().execute();
    }

    @Override
    protected void onResume() {
        Crashlytics.setUserIdentifier(serialID);
        Crashlytics.setString("last_action", "main_resumed");
        Crashlytics.log("main_resumed");

        // Crashlytics state is updated before the superclass call, so the last_action key reads
        // main_resumed whenever the activity returns to the foreground.
        super.onResume();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        Crashlytics.setUserIdentifier(serialID);
        Crashlytics.setString("last_action", "main_destroyed");
        Crashlytics.log("main_destroyed");

        try {
            // Closes a connection that TestAsync may still hold if the activity is destroyed
            // mid-check.
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public class StartTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            // Missing settings stop the service if it is running, open SettingsActivity and finish
            // this activity. Only the toast and dialog work is posted to the UI thread.
            if (hostName == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                        alertDialog = null;
                        if (toast != null) toast.cancel();
                        toast = Toast.makeText(context, getString(R.string.not_defined_hostname), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                if (isServiceRunning(MainActivity.this)) stopService(serviceIntent);
                startActivity(intent);
                finish();
            } else if (username == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                        alertDialog = null;
                        if (toast != null) toast.cancel();
                        toast = Toast.makeText(context, getResources().getString(R.string.not_define_username), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                if (isServiceRunning(MainActivity.this)) stopService(serviceIntent);
                startActivity(intent);
                finish();
            } else {
                // Passes an empty action, which is not "test", so TestAsync's result decides
                // between the license check and the settings redirect.
                new TestAsync().execute("");
            }
            // The result is not consumed, since StartTask has no onPostExecute override.
            return false;
        }
    }

    private void dialogMaker(String title, String msg, boolean progress, boolean ok) {
        // Passes a null status, so pressing OK, when shown, finishes the activity.
        dialogMaker(title, msg, progress, ok, null);
    }

    private void dialogMaker(String title, String msg, boolean progress, boolean ok, String status) {
        // Any dialog already on screen is dismissed first, so alertDialog always refers to the
        // single visible dialog and other code can close it through that field.
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        alertDialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(title);
        View view = getLayoutInflater().inflate(R.layout.dialog_processing, null);
        builder.setView(view);
        TextView messageView = view.findViewById(R.id.dialogResult);
        messageView.setText(msg);
        // With progress false the spinner is hidden, leaving a plain message dialog.
        if (!progress) {
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
        }
        if (ok) {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                    alertDialog = null;
                    // A null status finishes the activity, "Settings" opens SettingsActivity and
                    // then finishes, and any other value leaves the activity open. In all three
                    // cases the service is stopped afterward if it is running.
                    if (status == null) MainActivity.this.finish();
                    else if (status.equals("Settings")) {
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    if (isServiceRunning(MainActivity.this)) stopService(serviceIntent);
                }
            });
        }
        alertDialog = builder.show();
        // Together with setCancelable(false), this means the dialog closes only through code or
        // its OK button.
        alertDialog.setCanceledOnTouchOutside(false);
    }

    public static TextView totalSuccCalls, totalMissedCalls;
    public static RecyclerView callLogs;
    public static LogAdapter adapter;

    /**
     * Shows every entry of callList in a scrollable dialog. The parameter is unused, which lets
     * both the layout click handler and the item listener call it.
     */
    public void clickLogs(View v) {

        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        alertDialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_logs, null);
        builder.setView(view);

        ConstraintLayout close = view.findViewById(R.id.cancelImage);
        RecyclerView dialogCallLogs = view.findViewById(R.id.dialogCallLogs);

//        Arama loglarını listelemek için GridLayoutManager yapısını kullandık
//        Parametre olarak 1 verdik çünkü string loglarımız için tek sütunlu formu yeterli
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);

//        layoutManager ta ki arama loglarını düzenli bir layout'ta göstermek için düzenledik
        dialogCallLogs.setLayoutManager(layoutManager);

//        Arama logları arasına Devider koyarak daha düzenli bir formatta göstermiş olduk
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dialogCallLogs.addItemDecoration(dividerItemDecoration);

//        Öğe boyutları sabit olduğu için setHasFixedSize true yapıldı
        dialogCallLogs.setHasFixedSize(true);

//        Arama logları DialogLogAdapter ile pencerede listeleniyor
        Log.e("callList", callList.toString());
        DialogLogAdapter adapter = new DialogLogAdapter(this, callList);
        dialogCallLogs.setAdapter(adapter);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nulls the field after dismissing, keeping alertDialog in step with what is on
                // screen.
                alertDialog.dismiss();
                alertDialog = null;
            }
        });
        alertDialog = builder.show();
    }

    public void clickSettings(View v) {

        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        alertDialog = null;

        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);

        // The service is stopped before leaving for settings, so changes to the host or username
        // take effect on the next startup check.
        if (isServiceRunning(MainActivity.this)) stopService(serviceIntent);
        startActivity(intent);
        finish();
    }

    public class TestAsync extends AsyncTask<String, Void, Boolean> {
        /**
         * response collects the exception text for the debug log. action is copied from the first
         * execute argument, where "test" marks a user-started connection check.
         */
        String response = "";
        String action = "";

        @Override
        protected Boolean doInBackground(String... strings) {
            action = strings[0];

            DataOutputStream output = null;

            try {
                InetAddress serverAddr = InetAddress.getByName(hostName);

                // Connects to port 11100 on the configured host, giving up after 5000 ms.
                // Unresolvable names and timeouts land in the catch blocks and yield false.
                InetSocketAddress sockaddr = new InetSocketAddress(serverAddr, 11100);
                socket = new Socket();
                socket.connect(sockaddr, 5000); // 5 second connection timeout

                if (socket == null || !socket.isConnected() || socket.isClosed()) return false;

                output = new DataOutputStream(socket.getOutputStream());
                Log.e("output", output.toString());
                sendConnectionTest(output);
                // A true result means a connection was made and the single-byte probe was written.
                // The finally block still closes the stream and socket before the result reaches
                // onPostExecute.
                return true;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                response = "UnknownHostException: " + e.toString();
            } catch (IOException e) {
                e.printStackTrace();
                response = "IOException: " + e.toString();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                        // Nulling the shared field after closing lets the checks in onPostExecute
                        // and onDestroy skip an already closed connection.
                        socket = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.e("DEBUG", response);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (socket != null) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // There are four outcomes. A "test" run only toasts reachable or unreachable and
            // closes the dialog. A failed startup run redirects to settings. A successful startup
            // run goes on to the license query.
            if (!aBoolean) {
                if (action.equals("test")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (toast != null) toast.cancel();
                            toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.server_unreachable), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                    if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                    alertDialog = null;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (alertDialog != null && alertDialog.isShowing())
                                alertDialog.dismiss();
                            alertDialog = null;
                            if (toast != null) toast.cancel();
                            toast = Toast.makeText(context, getResources().getString(R.string.not_define_hostname), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    if (isServiceRunning(MainActivity.this)) stopService(serviceIntent);
                    startActivity(intent);
                    finish();
                }
            } else {
                if (action.equals("test")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (toast != null) toast.cancel();
                            toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.server_available), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                    if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                    alertDialog = null;
                } else {

                    // Looks up licenses for the saved username and product key "AndroidCid". The
                    // request runs asynchronously, so the connecting dialog stays up until its
                    // callbacks replace or dismiss it.
                    AndroidNetworking.get("https://cpapi.vendor.example/customer-licenses/?format=json&license_email=" + username + "&license_key=AndroidCid")
                            .setPriority(Priority.IMMEDIATE)
                            .build()
                            .getAsString(new StringRequestListener() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject licenseItem = new JSONObject(response);
                                        JSONArray tempLicense = licenseItem.getJSONArray("results");
                                        // A match is attempted only when the reported count is
                                        // positive and the results array is non-empty. Otherwise
                                        // the license-not-found dialog is shown, and its OK button
                                        // leads to settings.
                                        if (licenseItem.getInt("count") > 0 && tempLicense.length() > 0) {
                                            Log.e("results", tempLicense.toString());
                                            boolean isRight = false;
                                            for (int i = 0; i < tempLicense.length(); i++) {
                                                JSONObject productLicense = tempLicense.getJSONObject(i);
                                                String productName = productLicense.getJSONObject("product").getString("license_name");
                                                String license_email = productLicense.getString("license_email");
                                                Log.e("license", productLicense.toString());
                                                // Lowercases and trims the username field itself, so
                                                // the saved value is normalized for the rest of this
                                                // activity's life. The email and product-name
                                                // comparisons are case-insensitive.
                                                username = username.toLowerCase().trim();
                                                Log.e("username", username);
                                                if (license_email.toLowerCase().equals(username.toLowerCase()) && productName.toLowerCase().equals("AndroidCid".toLowerCase())) {
                                                    JSONArray extraData = productLicense.getJSONArray("extra_data");
                                                    // An entry with empty extra_data is not yet bound to
                                                    // a device. Its id and email are passed to
                                                    // checkDevice to register this device's serial, and
                                                    // the loop stops there.
                                                    if (extraData.length() == 0) {
                                                        int id = productLicense.getInt("id");
                                                        String email = productLicense.getString("license_email");
                                                        Log.e("checkDevice", "deviceChecker");
                                                        JSONObject customerDetail = productLicense.getJSONObject("customerdetail");
                                                        managerObject = customerDetail.getJSONObject("manager_object");
                                                        companyName = customerDetail.getString("company_name");
                                                        checkDevice(id, email);
                                                        break;
                                                    } else {
                                                        for (int j = 0; j < extraData.length(); j++) {
                                                            JSONObject tempData = extraData.getJSONObject(j);
                                                            String value = tempData.getString("value");
                                                            String key = tempData.getString("key");
                                                            Log.e("tempData", tempData.toString());
                                                            // An entry is accepted only when it has a "serial"
                                                            // key whose value equals this device's ANDROID_ID.
                                                            // An entry bound to another device's serial is
                                                            // passed over.
                                                            if (serialID.equals(value) && key.equals("serial")) {
                                                                if (alertDialog != null && alertDialog.isShowing())
                                                                    alertDialog.dismiss();
                                                                alertDialog = null;
                                                                JSONObject customerDetail = productLicense.getJSONObject("customerdetail");
                                                                managerObject = customerDetail.getJSONObject("manager_object");
                                                                companyName = customerDetail.getString("company_name");
                                                                if (!isServiceRunning(MainActivity.this))
                                                                    startService(serviceIntent);
                                                                buttonService.setText(getResources().getString(R.string.stop));
                                                                // isRight is set only in this serial-match branch.
                                                                // It is what keeps the license-not-found dialog from
                                                                // being shown after the loop.
                                                                isRight = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (!isRight) {
                                                license = false;
                                                dialogMaker(getResources().getString(R.string.not_found_license_title), getResources().getString(R.string.visit_market), false, true, "Settings");
                                            }
                                        } else {
                                            license = false;
                                            dialogMaker(getResources().getString(R.string.not_found_license_title), getResources().getString(R.string.visit_market), false, true, "Settings");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    // Network errors from the license query are only logged. No
                                    // dialog or redirect follows.
                                    Log.e("error", anError.toString());
                                    Log.e("error", String.valueOf(anError.getErrorBody()));
                                    Log.e("error", String.valueOf(anError.getErrorDetail()));
                                    Log.e("error", String.valueOf(anError.getErrorCode()));
                                }
                            });
                }
            }
            super.onPostExecute(aBoolean);
        }

        private void sendConnectionTest(DataOutputStream output) throws IOException {
            // The probe is the single character "|", encoded with the platform default charset and
            // flushed at once so it is sent before the socket closes.
            String string = "|";
            byte[] buffer = string.getBytes();
            Log.e("string", string);
            Log.e("buffer", Arrays.toString(buffer));
            output.write(buffer);
            output.flush();
        }
    }

    private void checkDevice(int id, String email) throws JSONException {

        // Builds the body {"extra_data":[{"value":<ANDROID_ID>,"key":"serial"}]}. This is the same
        // key/value shape the license check's serial-match branch looks for.
        JSONObject data = new JSONObject();
        data.put("value", serialID);
        data.put("key", "serial");

        JSONObject jsonObject = new JSONObject();
        JSONArray userData = new JSONArray();
        userData.put(data);

        jsonObject.put("extra_data", userData);

        // Posts to the activate endpoint of the given license id, authenticated by email and
        // product key in the query string.
        AndroidNetworking.post("https://cpapi.vendor.example/customer-licenses/" + id + "/activate/?license_email=" + email + "&license_key=AndroidCid")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Content-Type", "application/json")
                .setPriority(Priority.IMMEDIATE)
                .build()
                .setAnalyticsListener(new AnalyticsListener() {
                    @Override
                    public void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache) {
                        Log.d("", "--> Response Time : " + timeTakenInMillis);
                        Log.d("", "--> Received : " + bytesReceived);
                    }
                })
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("checkDevice", response);
                        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                        alertDialog = null;
                        // A successful activation is the point where the license flag is set. It
                        // enables clickService and starts the service right away if it is not
                        // already running.
                        license = true;
                        if (!isServiceRunning(MainActivity.this)) startService(serviceIntent);
                        buttonService.setText(getResources().getString(R.string.stop));
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("checkDeviceError", String.valueOf(anError));
                        Log.e("checkDeviceError", "onError errorCode : " + anError.getErrorCode());
                        Log.e("checkDeviceError", "onError errorBody : " + anError.getErrorBody());
                        Log.e("checkDeviceError", "onError errorDetail : " + anError.getErrorDetail());

                        // Uses the four-argument dialogMaker, whose null status means OK finishes
                        // the activity.
                        dialogMaker(getResources().getString(R.string.error), getResources().getString(R.string.error_has__occurred), false, true);
                    }
                });
    }

    public void clickConnect(View v) {
        dialogMaker(getResources().getString(R.string.test_connection_title), getResources().getString(R.string.test_connection), true, false);
        // Runs the probe with action "test", so the outcome is only a toast and the progress
        // dialog is closed without touching the license state.
        new TestAsync().execute("test");
    }

    /**
     * Toggles CallService between started and stopped and updates the button label to match. Taps
     * are ignored while license is false.
     */
    public void clickService(View v) {
        Intent intent = new Intent(MainActivity.this, CallService.class);
        if (license) {
            if (!isServiceRunning(MainActivity.this)) {
                startService(intent);
                buttonService.setText(getResources().getString(R.string.stop));
            } else {
                stopService(intent);
                buttonService.setText(getResources().getString(R.string.start));
            }
        }
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no limit on the returned list. Two forms of the class name are
        // accepted, and the first match returns true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("alreno.com.calleridapp.CallService".equals(service.service.getClassName()))
                return true;
            if ("alreno.com.calleridapp/.CallService".equals(service.service.getClassName()))
                return true;
        }
        return false;
    }
}
