/*
 * Records on each connectivity broadcast whether the active network is Wi-Fi, and from the second
 * broadcast onward starts a CallService.TestAsync task with the arguments "" and "test".
 */
package alreno.com.calleridapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkReceiver extends BroadcastReceiver {

    /**
     * 0 until the first broadcast has been handled, and 1 from then on.
     */
    int counter = 0;

    Context context;
    String hostName;

    public NetworkReceiver(Context context, String hostName) {
        this.context = context;
        this.hostName = hostName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network counts as not Wi-Fi.
        wifiConnect = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

        // skip the first broadcast, test the connection on later changes
        if (counter == 1)
            new CallService.TestAsync().execute("", "test");
        counter = 1;

    }

    /**
     * Stays null until the first broadcast arrives.
     */
    Boolean wifiConnect;

}
