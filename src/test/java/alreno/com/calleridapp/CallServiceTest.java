/*
 * Runs the service under Robolectric against a local host and drives it with simulated phone-state
 * changes and connectivity broadcasts. Each test first starts the main screen, which sends one
 * test message and fails its licence check, and then starts the service directly. The tests read
 * the effects in three places: the messages the host received, the "callList" JSON saved in
 * preferences, and the views and notification that the main screen and the service expose. The
 * phone helper idles the looper after each change, so one state is handled before the next one
 * arrives.
 */
package alreno.com.calleridapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** The service, started as the app starts it behind the licence check, captures calls. */
public class CallServiceTest extends AppTest {

    private List<String> received;
    private ServiceController<CallService> service;

    @Before
    public void startAppAndService() throws Exception {
        received = host();
        startMainWithHost(received);
        // Started directly because the failed licence check keeps the main screen from starting
        // it. By now received already holds the main screen's test message.
        service = Robolectric.buildService(CallService.class).create().startCommand(0, 1);
    }

    /** The phone's state changes: its listeners hear of it and the broadcast goes out, as Android does. */
    private static void phone(int state, String number) {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Ten milliseconds of looper time lets work posted by the receiver run before the test
        // takes its next step.
        idleFor(10);
    }

    private static Notification notification() {
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is expected, because the service posts every update under the
        // same id.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static JSONArray savedCalls() throws Exception {
        // Falls back to an empty array when no call has been saved yet.
        return new JSONArray(prefs().getString("callList", "[]"));
    }

    @Test
    public void answeredCallIsSentToTheHostAndLoggedWithItsDuration() throws Exception {
        phone(TelephonyManager.CALL_STATE_RINGING, "5550001");
        // The ringing number reaches the host as the number followed by the separator.
        waitUntil(() -> received.contains("5550001|"));
        assertEquals(app().getString(R.string.incoming) + " 5550001", toastText());
        phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // A real sleep of 1.1 s makes the measured duration reach at least one whole second.
        Thread.sleep(1100);
        phone(TelephonyManager.CALL_STATE_IDLE, null);

        assertEquals("5550001", savedCalls().getJSONObject(0).getString("incomingNumber"));
        assertTrue(savedCalls().getJSONObject(0).getInt("durationTime") >= 1);
        assertEquals(false, savedCalls().getJSONObject(0).getBoolean("isMissed"));
        assertEquals("1", text(MainActivity.totalSuccCalls));
        assertEquals("0", text(MainActivity.totalMissedCalls));
        assertEquals("1", text(MainActivity.callBadge));
        // Rows are laid out only when the looper runs, so the first child exists only after this
        // idle.
        idleFor(100);
        assertEquals("5550001", text(MainActivity.callLogs.getChildAt(0).findViewById(R.id.incomingNumber)));
    }

    @Test
    public void unansweredCallIsLoggedAsMissed() throws Exception {
        phone(TelephonyManager.CALL_STATE_RINGING, "5550002");
        // Going from ringing straight to idle, with no off-hook state in between, is what marks
        // the call missed.
        phone(TelephonyManager.CALL_STATE_IDLE, null);

        assertEquals("5550002", savedCalls().getJSONObject(0).getString("incomingNumber"));
        assertTrue(savedCalls().getJSONObject(0).getBoolean("isMissed"));
        assertEquals("0", text(MainActivity.totalSuccCalls));
        assertEquals("1", text(MainActivity.totalMissedCalls));
        // The number is sent on ringing by a background task, as in the answered case, so the test
        // waits for it here.
        waitUntil(() -> received.contains("5550002|"));
    }

    @Test
    public void callWaitingWhileOffHookIsLoggedToo() throws Exception {
        phone(TelephonyManager.CALL_STATE_RINGING, "5550003");
        phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // A second ringing while the line is already off hook is call waiting, so its toast uses
        // the waiting text instead of the incoming one.
        phone(TelephonyManager.CALL_STATE_RINGING, "5550004");
        assertEquals(app().getString(R.string.waiting) + " 5550004", toastText());
        phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
        phone(TelephonyManager.CALL_STATE_IDLE, null);

        // Both calls are saved once the line goes idle, with the number that rang first at index
        // 0.
        assertEquals(2, savedCalls().length());
        assertEquals("5550003", savedCalls().getJSONObject(0).getString("incomingNumber"));
        assertEquals("5550004", savedCalls().getJSONObject(1).getString("incomingNumber"));
        waitUntil(() -> received.contains("5550004|"));
    }

    @Test
    public void networkChangesAfterTheFirstTestTheHostAndSetTheNotification() throws Exception {
        // onCreate shows the play icon and the available text without testing the host itself.
        assertEquals(android.R.drawable.ic_media_play, notification().getSmallIcon().getResId());
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // This first broadcast after registration makes the host receive nothing; only the second
        // one brings the host's message count to two.
        app().sendBroadcast(change);
        idleFor(10);
        app().sendBroadcast(change);
        waitUntil(() -> received.size() == 2);
        // The network test sends an empty first argument, so the host receives only "|".
        assertEquals("|", received.get(1));

        // With the host closed the connect fails, TestAsync returns false and the notification
        // switches to the pause icon with the unreachable text.
        closeHost();
        app().sendBroadcast(change);
        waitUntil(() -> notification().getSmallIcon().getResId() == android.R.drawable.ic_media_pause);
        assertEquals(app().getString(R.string.server_unreachable),
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void notificationAndCallListenerGoWhenTheServiceStops() {
        // Idle states with no call in progress have to leave the single notification in place,
        // which notification() then checks.
        phone(TelephonyManager.CALL_STATE_IDLE, null);
        phone(TelephonyManager.CALL_STATE_IDLE, null);
        Notification shown = notification();
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent target = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());

        // Destroy unregisters both receivers and closes the helper, after which no notification
        // remains and nothing listens for connectivity changes.
        service.destroy();
        assertTrue(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        // With the receiver unregistered, a new ringing number never reaches CallReceiver's call
        // map.
        phone(TelephonyManager.CALL_STATE_RINGING, "5550005");
        assertFalse(CallReceiver.callMap.containsKey("5550005"));
    }
}
