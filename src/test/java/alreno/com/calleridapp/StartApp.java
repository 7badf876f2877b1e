/*
 * Drives the app screen by screen: it opens the launcher activity, lets each screen run until it
 * starts another activity or six seconds pass, prints the visible text of that screen, any showing
 * dialog and the latest toast, then follows the started intent to the next screen. The loop ends
 * when a screen starts nothing in time or starts an intent with no component.
 */
package alreno.com.calleridapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as Android would, from the manifest's launcher activity with
 * both permissions granted and the host name and username given as -Dhost and -Dusername, and
 * prints what each screen shows. Not part of the test run: see the README.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        settings(System.getProperty("host"), System.getProperty("username"));
        grantPermissions();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        while (intent != null && intent.getComponent() != null) {
            // The intent's component names the activity class, so the class is loaded by name;
            // asSubclass throws ClassCastException if that class is not an Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Cleared so the wait below sees only a start made by this screen; if none comes
            // within 6000 ms, the outer loop ends after printing.
            intent = null;
            for (long end = System.currentTimeMillis() + 6000; intent == null && System.currentTimeMillis() < end; ) {
                idleFor(100);
                Thread.sleep(20);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("== " + screen.getSimpleName());
            print(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("-- dialog");
                print(dialog.getWindow().getDecorView());
            }
            if (ShadowToast.getLatestToast() != null)
                System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view) {
        // Returning here skips the whole subtree, since children of a hidden view are not shown
        // either.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
