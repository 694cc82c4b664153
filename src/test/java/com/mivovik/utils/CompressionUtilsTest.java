/*
 * Round-trips an alert record and an alert point through CompressionUtils, checking both the
 * encoded form and every decoded field. AlertRoad.store fills the alert database with the same two
 * compress calls.
 */
package com.mivovik.utils;

import static org.junit.Assert.assertEquals;

import com.mivovik.crypto.Base64;

import org.junit.Test;

import java.util.Map;

/** The alert codec that the alert database rests on: compress, then uncompress. */
public class CompressionUtilsTest {

    @Test
    public void alertRecordSurvivesTheCodec() {
        // The arguments are type 100, limit 50, unit 0, shape B and next distance 300.
        String data = CompressionUtils.compressAlertWithType(100, 50, 0, 'B', 300);
        assertEquals("AJB0|300", new String(Base64.base64Decode(data)));

        Map<String, Object> alert = CompressionUtils.uncompressAlertWithData(data);
        assertEquals(100, alert.get("type"));
        // The limit is compared through Number, so any numeric boxed type passes.
        assertEquals(50.0, ((Number) alert.get("speedLimit")).doubleValue(), 0);
        assertEquals('B', alert.get("shape"));
        assertEquals(0, alert.get("unit"));
        assertEquals(300, alert.get("nextDistance"));
    }

    @Test
    public void alertPointSurvivesTheCodecOnBothSidesOfZero() {
        // The arguments are point type 2, sequence 7, the latitude and longitude as strings, and
        // width 40.
        Map<String, String> point = CompressionUtils.compressAlertPointWithType(2, 7, "48.85661", "-2.35222", 40);
        // The light values keep the sign and two decimals, truncated: 48.85661 gives 4885 and
        // -2.35222 gives -235.
        assertEquals("4885", point.get("latLight"));
        assertEquals("-235", point.get("lngLight"));

        // Decoding needs the light values back alongside data. The full coordinates come back
        // within 1e-9.
        Map<String, Object> back = CompressionUtils.uncompressAlertPointWithLat(
                Double.parseDouble(point.get("latLight")), Double.parseDouble(point.get("lngLight")), point.get("data"));
        assertEquals(2, back.get("pointType"));
        assertEquals(7, back.get("pointSeq"));
        assertEquals(48.85661, (Double) back.get("pointLat"), 1e-9);
        assertEquals(-2.35222, (Double) back.get("pointLng"), 1e-9);
        assertEquals(40, back.get("pointWidth"));
    }
}
