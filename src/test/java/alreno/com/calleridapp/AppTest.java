/*
 * Gives the test classes a shared base: helpers read and write the app's default preferences,
 * grant the two phone permissions, drive Robolectric's main looper and run a local host that
 * records what the app sends over TCP. A test calls host() before starting any screen that
 * connects, so the server is already bound when the app tries to reach it. closeHost runs after
 * each test, which frees port 11100 for the next test's host. idleFor moves the looper's own clock
 * for delayed posts. waitUntil waits in real time for work on background threads.
 */
package alreno.com.calleridapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the tests share: the app's preferences, the main looper's clock and a host on port 11100. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set only by host(); stays null in tests that never start a host, hence the null check on
     * close.
     */
    private ServerSocket server;

    @After
    public void closeHost() throws IOException {
        // Closing also makes the blocked accept in host() throw, which ends its thread; tests may
        // call this early to make the host unreachable.
        if (server != null) server.close();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
    }

    static void settings(String hostName, String username) {
        prefs().edit().putString("hostName", hostName).putString("username", username).commit();
    }

    /** Lets the main looper's clock run on by the given time, in steps, so chained posts run too. */
    static void idleFor(long millis) {
        // Moves in steps of at most 10 ms, so 25 ms runs as 10, 10 and then 5. A task posted by an
        // earlier task with a short delay therefore still gets its turn inside the window.
        for (long step = 0; step < millis; step += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
    }

    /** Runs the main looper until the condition holds, as background threads post to it. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of wall-clock time, because the awaited work runs on real threads
        // that the looper clock does not control.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Idles first so that results a finished background task posted to the main looper are
            // delivered before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // A short real sleep gives the background thread time to progress between checks.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Starts the main screen with a host listening and waits until the licence request has failed. */
    static MainActivity startMainWithHost(List<String> received) throws InterruptedException {
        // A loopback host and an e-mail shaped username let the main screen pass its settings
        // checks and connect to host().
        settings("127.0.0.1", "user@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's own connection test is the first message the host receives.
        waitUntil(() -> received.size() == 1);
        // A log under the tag "error" marks the failed licence request; waiting for it keeps later
        // assertions from racing that request.
        waitUntil(() -> !ShadowLog.getLogsForTag("error").isEmpty());
        return main;
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast was shown, so a check like expected.equals(toastText()) stays
        // false instead of throwing.
        return toast == null ? null : ShadowToast.getTextOfLatestToast();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /** Listens on 127.0.0.1:11100 and keeps each message that a connection sends. */
    List<String> host() throws IOException {
        List<String> messages = new CopyOnWriteArrayList<>();
        server = new ServerSocket();
        // Reuse lets each test bind 11100 again right after the previous test closed it, even
        // while old connections linger.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 11100));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                // Each connection is read to end of stream, so a message is recorded only once the
                // app closes its socket. A ringing number thus arrives whole, as "5550001|".
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    messages.add(bytes.toString());
                } catch (IOException e) {
                    // accept throws once the server is closed, and returning here ends the thread.
                    return;
                }
            }
        });
        // A daemon thread, so a blocked accept never keeps the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return messages;
    }
}
