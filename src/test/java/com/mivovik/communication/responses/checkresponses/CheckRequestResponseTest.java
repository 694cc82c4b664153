/*
 * Parses check replies with Gson, writes the result to a Parcel and reads it back through the
 * Parcel constructor. messageId and zone must come out as the same ints whether the JSON gives
 * them as numbers or as quoted digits.
 */
package com.mivovik.communication.responses.checkresponses;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The check reply as CheckActivity hands it on: parsed by Gson, then through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class CheckRequestResponseTest {

    private static CheckRequestResponse parcelled(String json) {
        Parcel parcel = Parcel.obtain();
        new Gson().fromJson(json, CheckRequestResponse.class).writeToParcel(parcel, 0);
        // Rewinding to the start lets the constructor read what was just written instead of
        // starting after its end.
        parcel.setDataPosition(0);
        return new CheckRequestResponse(parcel);
    }

    @Test
    public void messageIdAndZoneSurviveAsNumbersOrText() {
        CheckRequestResponse numbers = parcelled("{\"error\":0,\"messageId\":6,\"zone\":3}");
        assertEquals(6, numbers.messageId);
        assertEquals(3, numbers.zone);
        CheckRequestResponse text = parcelled("{\"error\":0,\"messageId\":\"1\",\"zone\":\"2\"}");
        assertEquals(1, text.messageId);
        assertEquals(2, text.zone);
    }
}
