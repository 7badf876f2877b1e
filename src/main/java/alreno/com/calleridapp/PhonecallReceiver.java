/*
 * Turns telephony call state changes into events for subclasses: an incoming call received,
 * answered, ended or missed, plus matching pending events for a second call that rings while one
 * is off hook. On its first broadcast the receiver registers one PhoneStateListener, which
 * forwards each state change to onCustomCallStateChanged. All call state lives in static fields
 * shared by every instance, so the last state, numbers and times carry over between changes. Each
 * new state is compared with the last one; a repeated state is ignored, and the transition between
 * the two picks the event to raise.
 */
package alreno.com.calleridapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

public abstract class PhonecallReceiver extends BroadcastReceiver {

    /**
     * Starts idle, so the first ringing counts as a change.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean isIncoming;
    /**
     * True from the moment a second call rings during an off-hook call until the state returns to
     * idle or that call is reported missed.
     */
    private static boolean isPending = false;
    private static String savedNumber;

    private static Date callOffHookTime;
    private static Date callReceivedTime;

    /**
     * Kept apart from savedNumber and its times, so the first call's data survives while a second
     * call is handled.
     */
    private static String pendingNumber;
    private static Date pendingOffHookTime;
    private static Date pendingReceivedTime;

    /** Registered on this receiver's first broadcast; CallService stops it when it stops. */
    PhoneStateListener listener;

    @Override
    public void onReceive(final Context context, Intent intent) {

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // One listener hears every later change, so later broadcasts register none. The same-state
        // check below keeps repeated reports from firing the events twice.
        if (listener != null)
            return;
        // The listener captures the context of the first broadcast and passes it to every later
        // event.
        listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                onCustomCallStateChanged(context, state, incomingNumber);

            }

        };
        telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    //Derived classes should override these to respond to specific events of interest
    protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);

    protected abstract void onPendingCallReceived(Context ctx, String number, Date start);

    protected abstract void onPendingCallAnswered(Context ctx, String number, Date start);

    protected abstract void onPendingMissedCall(Context ctx, String number, Date start);

    protected abstract void onPendingCallEnded(Context ctx, String number, Date start, Date end);

    //Deals with actual events

    public void onCustomCallStateChanged(Context context, int state, String number) {

        Log.e("INFO", state + " - " + number + " - " + isPending + " - " + pendingNumber);

        // An unchanged state raises no event, and lastState is left as it is.
        if (lastState == state) {
            if (lastState == TelephonyManager.CALL_STATE_OFFHOOK)
                Log.e("YES", state + " - " + number + " - " + isPending + " - " + pendingNumber);
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                // Ringing after off hook means a second call is waiting while the first is still
                // active.
                if (lastState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    isPending = true;
                    pendingNumber = number;
                    pendingReceivedTime = new Date();
                    onPendingCallReceived(context, pendingNumber, pendingReceivedTime);
                } else {
                    callReceivedTime = new Date();
                    savedNumber = number;
                    onIncomingCallReceived(context, savedNumber, callReceivedTime);
                }
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                // ringing->offhook answers the incoming call, or the waiting call if one is pending
                if (lastState == TelephonyManager.CALL_STATE_RINGING || isPending) {
                    isIncoming = true;
                    Log.e("numbers", pendingNumber + " - " + number + " - " + savedNumber);

                    if (isPending) {
                        // While a call is pending, off hook with a null number is taken as the
                        // waiting call being answered; with a number it is taken as that call
                        // being missed, and the pending flag is cleared.
                        if (number == null) {
                            pendingOffHookTime = new Date();
                            onPendingCallAnswered(context, pendingNumber, pendingOffHookTime);
                        } else {
                            pendingOffHookTime = new Date();
                            onPendingMissedCall(context, pendingNumber, pendingOffHookTime);
                            isPending = false;
                        }
                    } else {
                        callOffHookTime = new Date();
                        onIncomingCallAnswered(context, savedNumber, callOffHookTime);
                    }
                }
                break;

            case TelephonyManager.CALL_STATE_IDLE:

                // isIncoming is set only on ringing, so the idle events need a ring to have come
                // first.
                if (isIncoming) {

                    // Ringing straight to idle means the call was never answered; it is reported
                    // missed with the time it started ringing.
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        onMissedCall(context, savedNumber, callReceivedTime);
                    } else if (lastState == TelephonyManager.CALL_STATE_OFFHOOK && isPending && number == null) {
                        onPendingCallEnded(context, pendingNumber, pendingOffHookTime, new Date());
                        onIncomingCallEnded(context, savedNumber, callOffHookTime, pendingOffHookTime);
                    } else {
                        // Otherwise an answered call ended: it runs from its answer time to now.
                        onIncomingCallEnded(context, savedNumber, callOffHookTime, new Date());
                    }

                    // Idle ends any pending call, whatever path was taken above.
                    isPending = false;
                }

                break;
        }

        // Stored last, so the events above compare against the state before this change.
        lastState = state;
    }

}
