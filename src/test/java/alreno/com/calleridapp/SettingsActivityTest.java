/*
 * Checks the settings screen. It fills its fields from saved preferences and edits the timer
 * through a 24-hour picker dialog. On save it checks the host name before the username, then
 * stores every setting and opens the splash again. A final test removes one key through
 * SharedPrefss and leaves the rest in place.
 */
package alreno.com.calleridapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen shows, edits and stores the saved settings. */
public class SettingsActivityTest extends AppTest {

    /** Opens the 24-hour picker from the timer field, checks its hour, sets 13:30 and leaves by the button. */
    private static void pickTime(EditText timer, int shownHour, int button) {
        timer.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.numberPicker1);
        assertTrue(picker.is24HourView());
        assertEquals(shownHour, picker.getHour());
        picker.setHour(13);
        picker.setMinute(30);
        // Cancel leaves the field as it was, while save writes the picked time as "13:30".
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showsSavedSettingsAndTheTimePickerEditsTheTimer() {
        prefs().edit().putString("hostName", "desk").putString("username", "me@example.com")
                .putString("language", "tr").putInt("timerHour", 7).putInt("timerMinutes", 5).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText timer = settings.findViewById(R.id.timePicker);

        assertEquals("desk", text(settings.findViewById(R.id.editTextHostname)));
        assertEquals("me@example.com", text(settings.findViewById(R.id.editTextUsername)));
        // Position 1 is the "tr" entry, as the save test shows by selecting 1 and storing "tr".
        assertEquals(1, ((Spinner) settings.findViewById(R.id.spinnerLanguage)).getSelectedItemPosition());
        // Hour 7 and minute 5 are shown zero-padded as "07:05".
        assertEquals("07:05", text(timer));

        pickTime(timer, 7, R.id.cancelImage);
        assertEquals("07:05", text(timer));
        pickTime(timer, 7, R.id.timePickerSaveButton);
        assertEquals("13:30", text(timer));

        settings.onBackPressed();
        assertFalse(settings.isFinishing());
    }

    @Test
    public void saveChecksHostNameThenUsernameThenStoresAllAndOpensTheSplash() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText hostName = settings.findViewById(R.id.editTextHostname);
        EditText username = settings.findViewById(R.id.editTextUsername);
        // With no saved timer, the field shows midnight.
        assertEquals("00:00", text(settings.findViewById(R.id.timePicker)));

        settings.clickSend(null);
        // With both fields empty the first check fails with the valid_username toast. Filling the
        // host name moves the failure on to the username check.
        assertEquals(app().getString(R.string.valid_username), toastText());
        hostName.setText("127.0.0.1");
        settings.clickSend(null);
        assertEquals(app().getString(R.string.valid_email), toastText());
        // A failed check saves nothing.
        assertNull(prefs().getString("hostName", null));

        username.setText("me@example.com");
        ((Spinner) settings.findViewById(R.id.spinnerLanguage)).setSelection(1);
        ((EditText) settings.findViewById(R.id.timePicker)).setText("01:30");
        settings.clickSend(null);

        assertEquals("127.0.0.1", prefs().getString("hostName", null));
        assertEquals("me@example.com", prefs().getString("username", null));
        assertEquals("tr", prefs().getString("language", null));
        // The timer is stored in milliseconds as well as hour and minute: 01:30 is 90 minutes, and
        // 90 × 60 × 1000 = 5400000.
        assertEquals(5400000L, prefs().getLong("timer", 0));
        assertEquals(1, prefs().getInt("timerHour", 0));
        assertEquals(30, prefs().getInt("timerMinutes", 0));
        assertEquals(FullscreenActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aSavedSettingIsRemovedByItsKey() {
        settings("127.0.0.1", "me@example.com");
        // remove deletes only its own key.
        new SharedPrefss(app(), "hostName", null).remove();
        assertFalse(prefs().contains("hostName"));
        assertEquals("me@example.com", prefs().getString("username", null));
    }
}
