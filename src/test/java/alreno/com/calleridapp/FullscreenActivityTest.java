/*
 * Drives the splash screen through the looper clock and through direct permission-result calls.
 * With both permissions granted, the logo shows first, the progress bar appears by one second, and
 * by 2.5 s the main screen starts and the splash finishes. Without them, the splash requests phone
 * state first with code 1 and then the call log with code 2. A denial with rationale shows a
 * warning whose OK asks again. A denial without rationale offers the app's details settings, and
 * the splash checks again when it returns to the front.
 */
package alreno.com.calleridapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The splash shows the logo, then the progress bar, then asks the two permissions. */
public class FullscreenActivityTest extends AppTest {

    private ActivityController<FullscreenActivity> controller;

    private FullscreenActivity startSplash() {
        // Built from the package's launch intent, as the launcher would start it.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        controller = Robolectric.buildActivity(FullscreenActivity.class, launch).setup();
        return controller.get();
    }

    @Test
    public void grantedPermissionsOpenMainScreenAfterTheSplash() {
        grantPermissions();
        FullscreenActivity splash = startSplash();
        View logo = splash.findViewById(R.id.loadingLogo);
        View progress = splash.findViewById(R.id.loadingProgressBar);

        idleFor(250);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // By 1000 ms in total the progress bar is visible, yet nothing has started before the
        // splash delay ends.
        idleFor(750);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // By 2500 ms in total, with the permissions granted, the main screen starts and the splash
        // finishes.
        idleFor(1500);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedPermissionShowsWarningWhoseOkAsksAgainThenCallLogIsAsked() {
        FullscreenActivity splash = startSplash();
        // After the same 2.5 s without permissions, the splash asks for phone state instead of
        // starting the main screen.
        idleFor(2500);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // Allowing the rationale means the denial was not a never-ask-again one, so the warning
        // dialog path is taken.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.warning_phone_state), ((TextView) dialog.findViewById(R.id.dialogResult)).getText().toString());
        // Only the message shows; the progress bar in the dialog's layout is gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());

        // Kept to prove that the OK click makes a fresh request instead of leaving the old one as
        // the latest.
        Object firstRequest = shadowOf(splash).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run.
        idleFor(10);
        assertNotSame(firstRequest, shadowOf(splash).getLastRequestedPermission());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // Phone state granted now: the chain goes on to the call log, and both open the main screen.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting phone state leads straight into the call log request.
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        splash.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With both permissions granted, the main screen starts without another splash delay.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void neverAskAgainDialogOpensThisAppsDetailsSettingsAndGrantingThereOpensMainScreen() {
        // Phone state is already granted, so the first request after the splash is for the call
        // log.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        FullscreenActivity splash = startSplash();
        idleFor(2500);
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // No rationale is set for the call log, so this denial takes the never-ask-again path.
        splash.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = text(dialog.findViewById(android.R.id.message));
        // Checked with startsWith because the message continues after the warning text.
        assertTrue(message, message.startsWith(app().getString(R.string.warning_call_logs)));
        assertEquals(app().getString(R.string.cancel), text(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)));

        // Cleared so that the next started activity read is the settings intent.
        shadowOf(splash).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this package, so the details page opens for this app.
        assertEquals("package:alreno.com.calleridapp", settings.getData().toString());

        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Returning from settings runs the lifecycle back to resume, where the splash checks again
        // and, with both permissions granted, starts the main screen.
        controller.pause().stop().restart().start().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
