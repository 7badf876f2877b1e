/*
 * Turns phone-call events, delivered through the callbacks inherited from PhonecallReceiver, into
 * CallClass records and into the call log shown by MainActivity. A ringing or pending call puts a
 * record into the static callMap, keyed by number, and answering stamps it with a time. When the
 * call ends or is missed, the record moves to the front of MainActivity.callList, and also into
 * missedList for a miss. The counters, badge and list view are then refreshed, the whole list is
 * saved as JSON under "callList" in the default shared preferences, and the map entry is dropped.
 * A NullPointerException from a missing record or from MainActivity's static fields is caught,
 * reported to Crashlytics and shown as an error toast.
 */
package alreno.com.calleridapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallReceiver extends PhonecallReceiver {

    /**
     * Shared by every CallReceiver instance, so a record created when the phone rings can still be
     * found by the answered, ended and missed callbacks. A second call from the same number before
     * the first is removed replaces the first record.
     */
    public static HashMap<String, CallClass> callMap = new HashMap<>();
    /**
     * Time of day only, on a 24-hour clock and with no date: a call answered at 2:05:09 pm is
     * stored as "14:05:09".
     */
    public static SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

    public CallReceiver() {
        super();
    }

    @Override
    protected void onIncomingCallReceived(Context ctx, String number, Date start) {

        // The new record starts with an empty calledTime, zero duration and not missed. The name
        // is always the fixed text "Customer".
        final CallClass callClass = new CallClass(number, "Customer");

        // on phone ringing
        callMap.put(number, callClass);

        // Passes the number and the text "work" to CallService.TestAsync once the record is
        // already in the map.
        new CallService.TestAsync().execute(number, "work");

        Toast.makeText(ctx, ctx.getString(R.string.incoming) + " " + number, Toast.LENGTH_SHORT).show();
        Log.e("onIncomingCallReceived", "number: " + number + " Date: " + start);
    }

    @Override
    protected void onPendingCallReceived(Context ctx, String number, Date start) {

        final CallClass callClass = new CallClass(number, "Customer");
        // This flag and the toast text are the only differences from a ringing call. A record
        // rebuilt by the JSON constructor always has the flag false.
        callClass.setPending(true);

        // on phone ringing
        callMap.put(number, callClass);

        new CallService.TestAsync().execute(number, "work");

        Toast.makeText(ctx, ctx.getString(R.string.waiting) + " " + number, Toast.LENGTH_SHORT).show();
        Log.e("onPendingCallReceived", "number: " + number + " Date: " + start);
    }


    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
        CallClass callClass;
        // Answering without an earlier ring callback still produces a record, so the end callback
        // later finds an entry.
        if (callMap.containsKey(number)) {
            callClass = callMap.get(number);
        } else {
            callClass = new CallClass(number, "Customer");
            callMap.put(number, callClass);
        }

        // The answer time, not the ring time, becomes the time shown for the call. A call that
        // ends without this callback or a miss keeps an empty calledTime.
        callClass.setCalledTime(format.format(start));
        callMap.remove(number);
        callMap.put(number, callClass);
        Log.e("callMap", callMap.toString());

        Toast.makeText(ctx, ctx.getString(R.string.offhook) + " " + number, Toast.LENGTH_SHORT).show();
        Log.e("onIncomingCallAnswered", "number: " + number + " Date: " + start);
    }

    /**
     * Does the same lookup-or-create and time stamp as onIncomingCallAnswered. The record keeps
     * the isPending flag it got when it was received, or false if it is created here.
     */
    @Override
    protected void onPendingCallAnswered(Context ctx, String number, Date start) {
        CallClass callClass;
        if (callMap.containsKey(number)) {
            callClass = callMap.get(number);
        } else {
            callClass = new CallClass(number, "Customer");
            callMap.put(number, callClass);
        }

        callClass.setCalledTime(format.format(start));
        callMap.remove(number);
        callMap.put(number, callClass);
        Log.e("callMap", callMap.toString());

        Toast.makeText(ctx, ctx.getString(R.string.offhook) + " " + number, Toast.LENGTH_SHORT).show();
        Log.e("onPendingCallAnswered", "number: " + number + " Date: " + start);
    }

    /**
     * Unlike the answered and missed callbacks, this one does not create a missing record. With no
     * entry, callMap.get returns null and setDurationTime throws, and the catch handles it, so
     * nothing is listed or saved and the map is left as it was.
     */
    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        try {
            Log.e("dates", start + " - " + end);

            CallClass tempCallClass = callMap.get(number);

            Log.e("dates", end.getTime() + " - " + start.getTime());
            // Whole seconds, truncated: a start of 10:00:00.000 and an end of 10:01:05.900 give
            // 65900 ms, so 65. The long is narrowed to int when it is stored.
            long difference = (end.getTime() - start.getTime()) / 1000;
            Log.e("seconds", String.valueOf(difference));
            tempCallClass.setDurationTime((int) difference);
            // The newest call goes to index 0, the position scrolled to below. If a later step
            // throws, the record stays in callList but is neither saved nor removed from callMap.
            MainActivity.callList.add(0, tempCallClass);
            MainActivity.callLogs.setVisibility(View.VISIBLE);
            MainActivity.adapter.notifyAdapterDataSetChanged();
            MainActivity.callLogs.smoothScrollToPosition(0);

            // Update Total_Count on Logs_Tab
            MainActivity.totalSuccCalls.setText(String.valueOf(MainActivity.callList.size() - MainActivity.missedList.size()));
            // The answered count is every listed call minus the missed ones: 5 listed with 2
            // missed shows 3 and 2.
            MainActivity.totalMissedCalls.setText(String.valueOf(MainActivity.missedList.size()));

            // The add above makes the size at least one here, so the badge shows the full list
            // size.
            if (MainActivity.callList.size() > 0) {
                MainActivity.callBadge.setVisibility(View.VISIBLE);
                MainActivity.callBadgeDots.setVisibility(View.VISIBLE);
                MainActivity.callBadge.setText(String.valueOf(MainActivity.callList.size()));
            } else {
                MainActivity.callBadge.setVisibility(View.GONE);
                MainActivity.callBadgeDots.setVisibility(View.GONE);
            }

            // save to preference
            JSONArray array = new JSONArray();
            // Rewrites the entire list, not just the new call, in callList order. Each entry goes
            // through CallClass.toString and is parsed back, and an entry that fails to parse is
            // skipped while the others are kept.
            for (int i = 0; i < MainActivity.callList.size(); i++) {
                try {
                    array.put(new JSONObject(MainActivity.callList.get(i).toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("callList", array.toString());
            // commit writes to storage before it returns, so the list is saved before the map
            // entry is dropped.
            editor.commit();

            Log.e("number", number + " is added to the list and removed from callMap");
            // From here on the record lives only in callList, and the map no longer tracks this
            // number.
            callMap.remove(number);
            Log.e("callMap", callMap.toString());

            Toast.makeText(ctx, ctx.getString(R.string.idle) + " " + number, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.setUserIdentifier(MainActivity.serialID);
            Crashlytics.setString("last_action", "callList.add");
            Crashlytics.setString("incoming_number", number);
            Crashlytics.log("tempCall_NullPointer");
            if (MainActivity.toast != null) {
                // Cancels the previous error toast so that repeated failures replace it instead of
                // queuing up.
                MainActivity.toast.cancel();
            }
            MainActivity.toast = Toast.makeText(ctx, ctx.getString(R.string.add_call_error), Toast.LENGTH_LONG);
            MainActivity.toast.show();
        }

        Log.e("onIncomingCallEnded", "number: " + number + " Date: " + start + " End: " + end);
    }

    /**
     * Runs the same steps as onIncomingCallEnded for a call first reported by
     * onPendingCallReceived.
     */
    @Override
    protected void onPendingCallEnded(Context ctx, String number, Date start, Date end) {
        try {
            Log.e("dates", start + " - " + end);

            CallClass tempCallClass = callMap.get(number);

            Log.e("dates", end.getTime() + " - " + start.getTime());
            long difference = (end.getTime() - start.getTime()) / 1000;
            Log.e("seconds", String.valueOf(difference));
            tempCallClass.setDurationTime((int) difference);
            MainActivity.callList.add(0, tempCallClass);
            MainActivity.callLogs.setVisibility(View.VISIBLE);
            MainActivity.adapter.notifyAdapterDataSetChanged();
            MainActivity.callLogs.smoothScrollToPosition(0);

            // Update Total_Count on Logs_Tab
            MainActivity.totalSuccCalls.setText(String.valueOf(MainActivity.callList.size() - MainActivity.missedList.size()));
            MainActivity.totalMissedCalls.setText(String.valueOf(MainActivity.missedList.size()));

            if (MainActivity.callList.size() > 0) {
                MainActivity.callBadge.setVisibility(View.VISIBLE);
                MainActivity.callBadgeDots.setVisibility(View.VISIBLE);
                MainActivity.callBadge.setText(String.valueOf(MainActivity.callList.size()));
            } else {
                MainActivity.callBadge.setVisibility(View.GONE);
                MainActivity.callBadgeDots.setVisibility(View.GONE);
            }

            // save to preference
            JSONArray array = new JSONArray();
            for (int i = 0; i < MainActivity.callList.size(); i++) {
                try {
                    array.put(new JSONObject(MainActivity.callList.get(i).toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("callList", array.toString());
            editor.commit();

            Log.e("number", number + " is added to the list and removed from callMap");
            callMap.remove(number);
            Log.e("callMap", callMap.toString());

            Toast.makeText(ctx, ctx.getString(R.string.idle) + " " + number, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.setUserIdentifier(MainActivity.serialID);
            Crashlytics.setString("last_action", "callList.add");
            Crashlytics.setString("incoming_number", number);
            Crashlytics.log("tempCall_NullPointer");
            if (MainActivity.toast != null) {
                MainActivity.toast.cancel();
            }
            MainActivity.toast = Toast.makeText(ctx, ctx.getString(R.string.add_call_error), Toast.LENGTH_LONG);
            MainActivity.toast.show();
        }

        Log.e("onPendingCallEnded", "number: " + number + " Date: " + start + " End: " + end);
    }


    /**
     * Finds or creates the record the same way as the answered callback, then lists it, saves it
     * as missed and drops it from the map. The duration is not set here, so it stays 0 unless an
     * earlier callback stored one.
     */
    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        try {
            CallClass tempCallClass;
            if (callMap.containsKey(number)) {
                tempCallClass = callMap.get(number);
            } else {
                tempCallClass = new CallClass(number, "Customer");
                callMap.put(number, tempCallClass);
            }

            // For a miss, the time shown is when ringing started.
            tempCallClass.setCalledTime(format.format(start));
            tempCallClass.setMissed(true);
            MainActivity.callList.add(0, tempCallClass);
            // Putting it in both lists makes it count as missed and not as answered in the totals
            // below.
            MainActivity.missedList.add(0, tempCallClass);
            MainActivity.callLogs.setVisibility(View.VISIBLE);
            MainActivity.adapter.notifyAdapterDataSetChanged();
            MainActivity.callLogs.smoothScrollToPosition(0);

            // Update Total_Count on Logs_Tab
            MainActivity.totalSuccCalls.setText(String.valueOf(MainActivity.callList.size() - MainActivity.missedList.size()));
            MainActivity.totalMissedCalls.setText(String.valueOf(MainActivity.missedList.size()));

            if (MainActivity.callList.size() > 0) {
                MainActivity.callBadge.setVisibility(View.VISIBLE);
                MainActivity.callBadgeDots.setVisibility(View.VISIBLE);
                MainActivity.callBadge.setText(String.valueOf(MainActivity.callList.size()));
            } else {
                MainActivity.callBadge.setVisibility(View.GONE);
                MainActivity.callBadgeDots.setVisibility(View.GONE);
            }

            // save to preference
            JSONArray array = new JSONArray();
            for (int i = 0; i < MainActivity.callList.size(); i++) {
                try {
                    array.put(new JSONObject(MainActivity.callList.get(i).toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("callList", array.toString());
            editor.commit();

            Log.e("number", number + " is added to the list and removed from callMap");
            callMap.remove(number);

            Log.e("onMissedCall", "number: " + number + " Date: " + start);
        } catch (NullPointerException e) {
            // The error handling is itself wrapped. A NullPointerException raised while reporting
            // or showing the toast is caught by the inner handler and reported with last_action
            // crash_in_callList.add, so it does not leave the receiver.
            try {
                e.printStackTrace();
                Crashlytics.setUserIdentifier(MainActivity.serialID);
                Crashlytics.setString("last_action", "callList.add");
                Crashlytics.setString("incoming_number", number);
                Crashlytics.setString("nullpointerexception", e.toString());
                Crashlytics.log("tempCall_NullPointer");
                if (MainActivity.toast != null) {
                    MainActivity.toast.cancel();
                }
                MainActivity.toast = Toast.makeText(ctx, ctx.getString(R.string.add_call_error), Toast.LENGTH_LONG);
                MainActivity.toast.show();
            } catch (NullPointerException e2) {
                e2.printStackTrace();
                Crashlytics.setUserIdentifier(MainActivity.serialID);
                Crashlytics.setString("last_action", "crash_in_callList.add");
                Crashlytics.setString("nullpointerexception", e2.toString());
            }

        }
    }

    /**
     * Runs the same steps as onMissedCall for a call first reported by onPendingCallReceived, but
     * the error handling has no inner guard.
     */
    @Override
    protected void onPendingMissedCall(Context ctx, String number, Date start) {
        try {
            CallClass tempCallClass;
            if (callMap.containsKey(number)) {
                tempCallClass = callMap.get(number);
            } else {
                tempCallClass = new CallClass(number, "Customer");
                callMap.put(number, tempCallClass);
            }

            tempCallClass.setCalledTime(format.format(start));
            tempCallClass.setMissed(true);
            MainActivity.callList.add(0, tempCallClass);
            MainActivity.missedList.add(0, tempCallClass);
            MainActivity.callLogs.setVisibility(View.VISIBLE);
            MainActivity.adapter.notifyAdapterDataSetChanged();
            MainActivity.callLogs.smoothScrollToPosition(0);

            // Update Total_Count on Logs_Tab
            MainActivity.totalSuccCalls.setText(String.valueOf(MainActivity.callList.size() - MainActivity.missedList.size()));
            MainActivity.totalMissedCalls.setText(String.valueOf(MainActivity.missedList.size()));

            if (MainActivity.callList.size() > 0) {
                MainActivity.callBadge.setVisibility(View.VISIBLE);
                MainActivity.callBadgeDots.setVisibility(View.VISIBLE);
                MainActivity.callBadge.setText(String.valueOf(MainActivity.callList.size()));
            } else {
                MainActivity.callBadge.setVisibility(View.GONE);
                MainActivity.callBadgeDots.setVisibility(View.GONE);
            }

            // save to preference
            JSONArray array = new JSONArray();
            for (int i = 0; i < MainActivity.callList.size(); i++) {
                try {
                    array.put(new JSONObject(MainActivity.callList.get(i).toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("callList", array.toString());
            editor.commit();

            Log.e("number", number + " is added to the list and removed from callMap");
            callMap.remove(number);

            Log.e("onPendingCallEnded", "number: " + number + " Date: " + start);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.setUserIdentifier(MainActivity.serialID);
            Crashlytics.setString("last_action", "callList.add");
            Crashlytics.setString("incoming_number", number);
            Crashlytics.log("tempCall_NullPointer");
            if (MainActivity.toast != null) {
                MainActivity.toast.cancel();
            }
            MainActivity.toast = Toast.makeText(ctx, ctx.getString(R.string.add_call_error), Toast.LENGTH_LONG);
            MainActivity.toast.show();
        }
    }
}
