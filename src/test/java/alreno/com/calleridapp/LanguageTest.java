/*
 * Saves a language, lets the splash run its 2.5 s with permissions granted, then builds the main
 * screen from the intent the splash started and reads the text of its service button.
 */
package alreno.com.calleridapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

/** With "tr" saved, the screens that follow the splash speak Turkish; with "en", English. */
public class LanguageTest extends AppTest {

    private static Button serviceButtonAfterSplash(String language) {
        prefs().edit().putString("language", language).commit();
        grantPermissions();
        FullscreenActivity splash = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        idleFor(2500);
        Intent main = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get().findViewById(R.id.buttonService);
    }

    @Test
    public void savedLanguageSetsTheTexts() {
        // Both languages are checked in one run, so the second call must switch the texts back
        // from Turkish.
        assertEquals("Başlat", text(serviceButtonAfterSplash("tr")));
        assertEquals("Start", text(serviceButtonAfterSplash("en")));
    }
}
