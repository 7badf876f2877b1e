/*
 * Holds one phone call's record: the number, a customer name, the answer or ring time as text, the
 * duration in seconds and a missed flag, plus two flags kept only in memory, lastState and
 * isPending. A record is built either from a number and a name, with an empty time, zero duration
 * and both flags cleared, or from a JSON object. The JSON constructor reads the same five keys
 * that toString writes, so CallReceiver can save records as JSON text and load them back.
 */
package alreno.com.calleridapp;

import org.json.JSONException;
import org.json.JSONObject;

public class CallClass {

    private String incomingNumber;
    private String customerName;
    private String calledTime;
    /**
     * Length of the call in whole seconds. CallReceiver sets it from the end time minus the start
     * time.
     */
    private int durationTime;
    private boolean isMissed;
    private int lastState;
    private boolean isPending;

    public CallClass(String incomingNumber, String customerName) {
        this.incomingNumber = incomingNumber;
        this.customerName = customerName;
        this.calledTime = "";
        this.durationTime = 0;
        this.isMissed = false;
        this.lastState = 0;
        this.isPending = false;
    }

    /**
     * getString, getInt and getBoolean throw JSONException when a key is missing or holds the
     * wrong type. The catch only prints the error, so fields read before the failing key keep
     * their values, later ones keep Java defaults (null, 0, false), and the object is still built.
     * lastState and isPending are never read here.
     */
    public CallClass(JSONObject jsonObject) {
        super();
        try {
            this.incomingNumber = jsonObject.getString("incomingNumber");
            this.customerName = jsonObject.getString("customerName");
            this.calledTime = jsonObject.getString("calledTime");
            this.durationTime = jsonObject.getInt("durationTime");
            this.isMissed = jsonObject.getBoolean("isMissed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getIncomingNumber() {
        return incomingNumber;
    }
    public void setIncomingNumber(String incomingNumber) {
        this.incomingNumber = incomingNumber;
    }
    public String getCustomerName() {
        return customerName;
    }
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }
    public String getCalledTime() {
        return calledTime;
    }
    public void setCalledTime(String calledTime) {
        this.calledTime = calledTime;
    }
    public int getDurationTime() {
        return durationTime;
    }
    public void setDurationTime(int durationTime) {
        this.durationTime = durationTime;
    }
    public boolean isMissed() {
        return isMissed;
    }
    public void setMissed(boolean missed) {
        isMissed = missed;
    }
    public int getLastState() {
        return lastState;
    }
    public void setLastState(int lastState) {
        this.lastState = lastState;
    }
    public boolean isPending() {
        return isPending;
    }
    public void setPending(boolean pending) {
        isPending = pending;
    }

    @Override
    public String toString() {
        // JSONObject.quote escapes each value and writes a null field as an empty string.
        // lastState and isPending are not written.
        return "{" +
                "\"incomingNumber\":" + JSONObject.quote(incomingNumber) +
                ",\"customerName\":" + JSONObject.quote(customerName) +
                ",\"calledTime\":" + JSONObject.quote(calledTime) +
                ",\"durationTime\":" + durationTime +
                ",\"isMissed\":" + isMissed +
                "}";
    }
}
