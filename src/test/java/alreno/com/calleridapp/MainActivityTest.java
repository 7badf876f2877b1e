/*
 * Exercises the main screen against a local host and preset preferences. On start the screen
 * checks the host name and the username, sends one test message to the host and requests a
 * licence. With a setting missing or the host down, it shows a toast and moves to settings; a
 * failed licence leaves the service stopped. The saved call list fills the counters, the badge and
 * a short list, and tapping a row opens a dialog with every call. The settings button stops a
 * running service before leaving.
 */
package alreno.com.calleridapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/** The main screen's start, its connection test, call log, settings and service buttons. */
public class MainActivityTest extends AppTest {

    /** Newest first, as CallReceiver saves it: one missed call and three answered ones. */
    private static final String CALL_LIST = "["
            + "{\"incomingNumber\":\"5551\",\"customerName\":\"Customer\",\"calledTime\":\"12:04:00\",\"durationTime\":0,\"isMissed\":true},"
            + "{\"incomingNumber\":\"5552\",\"customerName\":\"Customer\",\"calledTime\":\"12:03:00\",\"durationTime\":3725,\"isMissed\":false},"
            + "{\"incomingNumber\":\"5553\",\"customerName\":\"Customer\",\"calledTime\":\"12:02:00\",\"durationTime\":3605,\"isMissed\":false},"
            + "{\"incomingNumber\":\"5554\",\"customerName\":\"Customer\",\"calledTime\":\"12:01:00\",\"durationTime\":65,\"isMissed\":false}]";

    private static MainActivity startMain() {
        // setup runs create, start and resume, so the start-up checks run at once.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String rowText(RecyclerView list, int row, int id) {
        return text((TextView) list.getChildAt(row).findViewById(id));
    }

    @Test
    public void reachableHostGetsTheTestAndTheLicenceCheckKeepsTheServiceStopped() throws Exception {
        List<String> received = host();
        prefs().edit().putString("callList", CALL_LIST).commit();
        MainActivity main = startMainWithHost(received);

        // The start-up test message has nothing before the separator, like the service's network
        // test.
        assertEquals("|", received.get(0));
        // No service has started, because the failed licence request keeps it off.
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(app().getString(R.string.start), text((Button) main.findViewById(R.id.buttonService)));
        assertFalse(main.isFinishing());

        // The saved list: counts, badge and the three newest calls.
        assertEquals("3", text(MainActivity.totalSuccCalls));
        assertEquals("1", text(MainActivity.totalMissedCalls));
        assertEquals(View.VISIBLE, MainActivity.callBadge.getVisibility());
        assertEquals("4", text(MainActivity.callBadge));
        // Four calls are saved but the main screen shows only three rows; the badge counts all
        // four.
        assertEquals(3, MainActivity.callLogs.getAdapter().getItemCount());
        // Runs layout so the rows exist as children before they are read.
        idleFor(100);
        assertEquals("5551", rowText(MainActivity.callLogs, 0, R.id.incomingNumber));
        assertEquals("5553", rowText(MainActivity.callLogs, 2, R.id.incomingNumber));

        // Without a licence the service button does nothing.
        main.clickService(main.findViewById(R.id.buttonService));
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(app().getString(R.string.start), text((Button) main.findViewById(R.id.buttonService)));
    }

    @Test
    public void missingSettingsOrUnreachableHostToastAndOpenSettings() throws Exception {
        // Each row holds a host name, a username and the expected toast: no host, no username, and
        // both set with nothing listening, since this test never calls host().
        String[][] cases = {
                {null, "user@example.com", app().getString(R.string.not_defined_hostname)},
                {"127.0.0.1", null, app().getString(R.string.not_define_username)},
                {"127.0.0.1", "user@example.com", app().getString(R.string.not_define_hostname)}};
        for (String[] c : cases) {
            settings(c[0], c[1]);
            MainActivity main = startMain();
            // Waits for both the finish and the toast, because the unreachable case learns its
            // result from a background connect.
            waitUntil(() -> main.isFinishing() && c[2].equals(toastText()));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
            // The call log stays hidden when the start-up checks fail.
            assertEquals(View.GONE, MainActivity.callLogs.getVisibility());
        }
    }

    @Test
    public void connectButtonToastsWhetherTheServerIsAvailable() throws Exception {
        List<String> received = host();
        MainActivity main = startMainWithHost(received);

        // Each press sends another test message, which brings the host's count to two.
        main.clickConnect(null);
        waitUntil(() -> app().getString(R.string.server_available).equals(toastText()));
        assertEquals(2, received.size());

        // With the host closed, the same button shows the unreachable text.
        closeHost();
        main.clickConnect(null);
        waitUntil(() -> app().getString(R.string.server_unreachable).equals(toastText()));
    }

    @Test
    public void callLogDialogListsEveryCallAndCloses() throws Exception {
        List<String> received = host();
        prefs().edit().putString("callList", CALL_LIST).commit();
        MainActivity main = startMainWithHost(received);
        // Lays out the rows so that one can be tapped.
        idleFor(100);

        // A tap on a row of the main screen opens the dialog.
        MainActivity.callLogs.getChildAt(1).performClick();
        idleFor(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.dialogCallLogs);
        assertEquals(4, list.getAdapter().getItemCount());

        // A missed call shows the missed text in place of a duration, and its number is red while
        // answered numbers are green.
        assertEquals(app().getString(R.string.missed_call), rowText(list, 0, R.id.durationTime));
        assertEquals(Color.parseColor("#de3838"), ((TextView) list.getChildAt(0).findViewById(R.id.incomingNumber)).getCurrentTextColor());
        assertEquals(Color.parseColor("#00A513"), ((TextView) list.getChildAt(1).findViewById(R.id.incomingNumber)).getCurrentTextColor());
        assertEquals("at 12:03:00", rowText(list, 1, R.id.calledTime));
        // Durations are split into hours, minutes and seconds: 3725 s is 1 h 2 min 5 s, 3605 s
        // leaves out the zero minutes as 1 h 5 s, and 65 s is 1 min 5 s.
        assertEquals("1 h 2 min 5 s", rowText(list, 1, R.id.durationTime));
        assertEquals("1 h 5 s", rowText(list, 2, R.id.durationTime));
        assertEquals("1 min 5 s", rowText(list, 3, R.id.durationTime));

        // The dialog's cancel image closes it, and the logs button opens it again.
        dialog.findViewById(R.id.cancelImage).performClick();
        assertFalse(dialog.isShowing());

        main.clickLogs(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsButtonStopsTheRunningServiceAndOpensSettings() throws Exception {
        List<String> received = host();
        MainActivity main = startMainWithHost(received);
        // Robolectric's ActivityManager is told that the service is running, which gives the
        // settings button something to stop.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), CallService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        main.clickSettings(null);

        // The service is stopped, settings opens and the main screen finishes.
        assertEquals(CallService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
