/*
 * Wraps one string entry in the default shared preferences. The three-argument constructor reads a
 * key with a default and, for the "language" key, applies the value as the app locale; remove
 * deletes the remembered key, and add writes a new key and value and rebinds the wrapper to them.
 * getValue and setValue touch only the cached copy, never storage.
 */
package alreno.com.calleridapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

public class SharedPrefss {

    private Context context;
    private String keyValue;
    private String key;

    /**
     * Sets no key, so call add before remove, which needs one.
     */
    public SharedPrefss(Context context) {
        this.context = context;
    }

    public SharedPrefss(Context context, String key, String defaults) {
        this.context = context;
        this.key = key;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.keyValue = sharedPreferences.getString(key, defaults);
        Log.e("SharedPrefss", key+": " + keyValue);
        if (key.equals("language")){
            // apply the stored language code as the app locale
            String lang = keyValue != null ? keyValue : key;
            // Locale.setDefault changes the process-wide default, and updateConfiguration applies
            // the locale to this context's resources, so later string lookups use it.
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config,
                    context.getResources().getDisplayMetrics());
        }
    }

    public String getValue() {
        return this.keyValue;
    }
    public void setValue(String keyValue) {
        this.keyValue = keyValue;
    }

    public void remove() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key).commit();
        Log.e("SharedPrefss.remove", key);
    }

    /**
     * Commits synchronously and returns this so calls can be chained; it writes through the
     * context passed here, not the stored one.
     */
    public SharedPrefss add(Context context, String key, String keyValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, keyValue).commit();
        this.keyValue = keyValue;
        this.key = key;
        return this;
    }

}
