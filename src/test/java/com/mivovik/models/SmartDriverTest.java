/*
 * Writes a default SmartDriver into a parcel followed by a marker string, rewinds, and reads the
 * driver back. The null name and NONE quality must survive, and the marker must be read next,
 * which proves the driver read exactly what it wrote.
 */
package com.mivovik.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A driver in a parcel, between other values. */
@RunWith(RobolectricTestRunner.class)
public class SmartDriverTest {
    @Test
    public void aDriverWithNoNameKeepsTheParcelInStep() {
        Parcel parcel = Parcel.obtain();
        new SmartDriver().writeToParcel(parcel, 0);
        parcel.writeString("after");
        parcel.setDataPosition(0);
        SmartDriver back = SmartDriver.CREATOR.createFromParcel(parcel);
        assertNull(back.getName());
        assertEquals(SmartDriver.Quality.NONE, back.getQuality());
        assertEquals("after", parcel.readString());
    }
}
