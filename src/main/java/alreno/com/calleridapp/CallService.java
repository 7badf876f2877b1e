package alreno.com.calleridapp;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Captures calls while it runs: CallReceiver logs each call from the phone-state broadcasts and
 * NetworkReceiver tests the host after each connectivity change. The ongoing notification shows
 * whether the host answered last.
 */
public class CallService extends Service {

    private static final int NOTIFICATION_ID = 1;

    private static String hostName;
    private static NotificationHelper notificationHelper;

    private CallReceiver callReceiver;
    private NetworkReceiver networkReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        hostName = new SharedPrefss(this, "hostName", null).getValue();
        notificationHelper = new NotificationHelper(this);

        callReceiver = new CallReceiver();
        registerReceiver(callReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        networkReceiver = new NetworkReceiver(this, hostName);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The service is started only after the host answered the main screen's test.
        notificationHelper.notify(NOTIFICATION_ID, notificationHelper.getPlayNotification(
                getString(R.string.app_name), getString(R.string.server_available)));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(callReceiver);
        if (callReceiver.listener != null)
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
                    .listen(callReceiver.listener, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(networkReceiver);
        notificationHelper.close();
        notificationHelper = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends the first argument and "|" to the host; the second argument, "work" for a ringing
     * number or "test" after a network change, is only logged. The result sets the notification.
     */
    static class TestAsync extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(InetAddress.getByName(hostName), 11100), 5000); // 5 second connection timeout
                DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                output.write((strings[0] + "|").getBytes());
                output.flush();
                return true;
            } catch (IOException e) {
                Log.e("CallService", strings[1] + ": " + e);
                return false;
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean reached) {
            // The service may have stopped while the host was being reached.
            if (notificationHelper == null) return;
            String title = notificationHelper.getString(R.string.app_name);
            if (reached)
                notificationHelper.notify(NOTIFICATION_ID, notificationHelper.getPlayNotification(
                        title, notificationHelper.getString(R.string.server_available)));
            else
                notificationHelper.notify(NOTIFICATION_ID, notificationHelper.getPauseNotification(
                        title, notificationHelper.getString(R.string.server_unreachable)));
        }
    }
}
