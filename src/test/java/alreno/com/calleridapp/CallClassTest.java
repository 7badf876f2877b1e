/*
 * Checks that a CallClass survives a round trip through its JSON text: toString writes it and the
 * JSONObject constructor reads it back.
 */
package alreno.com.calleridapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The saved call list: each call is written by toString and read back by the JSON constructor. */
public class CallClassTest extends AppTest {

    @Test
    public void savedCallReadsBackAndAMissingKeyKeepsTheDefaults() throws Exception {
        CallClass call = new CallClass("5550009", "Customer");
        call.setCalledTime("09:15:00");
        call.setDurationTime(42);
        call.setMissed(true);

        CallClass read = new CallClass(new JSONObject(call.toString()));
        assertEquals("5550009", read.getIncomingNumber());
        assertEquals("Customer", read.getCustomerName());
        assertEquals("09:15:00", read.getCalledTime());
        assertEquals(42, read.getDurationTime());
        assertTrue(read.isMissed());

        // A null number comes back as an empty string. The quotes and backslash in the name have
        // to survive escaping on write and unescaping on read.
        CallClass quoted = new CallClass(new JSONObject(new CallClass(null, "Ali \"Usta\" \\ Ltd").toString()));
        assertEquals("Ali \"Usta\" \\ Ltd", quoted.getCustomerName());
        assertEquals("", quoted.getIncomingNumber());

        // With only two keys present, the called time stays null and missed stays false.
        CallClass partial = new CallClass(new JSONObject("{\"incomingNumber\":\"1\",\"customerName\":\"C\"}"));
        assertEquals("1", partial.getIncomingNumber());
        assertNull(partial.getCalledTime());
        assertFalse(partial.isMissed());
    }
}
