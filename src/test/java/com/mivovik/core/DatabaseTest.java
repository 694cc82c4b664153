package com.mivovik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.mivovik.utils.CompressionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/** The fixed alert database: its CSV export, and a close then an open. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Database db = new Database(RuntimeEnvironment.getApplication()).openDb();

    /** Stores a circle alert as the update does, with one point at each longitude. */
    private void store(int id, String... lngs) {
        ContentValues alert = new ContentValues();
        alert.put("id", id);
        alert.put("data", CompressionUtils.compressAlertWithType(101, 50, 0, 'C', 0));
        db.insertWithContent("alerts", alert);
        for (int i = 0; i < lngs.length; i++) {
            Map<String, String> data = CompressionUtils.compressAlertPointWithType(2, i + 1, "48.85", lngs[i], 150);
            ContentValues point = new ContentValues();
            point.put("lat", Double.parseDouble(data.get("latLight")));
            point.put("lng", Double.parseDouble(data.get("lngLight")));
            point.put("data", data.get("data"));
            point.put("alert_id", id);
            db.insertWithContent("points", point);
        }
    }

    @Test
    public void csvExportWritesEachAlertOnceAndEachPointOnce() {
        store(77, "2.34", "2.35");
        store(78, "2.36");
        ByteArrayOutputStream alerts = new ByteArrayOutputStream();
        ByteArrayOutputStream points = new ByteArrayOutputStream();
        db.findAllRadars(alerts, points);
        String[] alertLines = alerts.toString().split("\n");
        assertEquals(2, alertLines.length);
        assertTrue(alertLines[0], alertLines[0].startsWith("Static Alert id:77,type:101,"));
        assertTrue(alertLines[1], alertLines[1].startsWith("Static Alert id:78,type:101,"));
        assertEquals(3, points.toString().split("\n").length);
    }

    @Test
    public void closedDatabaseOpensAgain() {
        store(77, "2.34");
        db.closeDb();
        db.openDb();
        assertEquals(1, db.getAlertsCount());
    }
}
