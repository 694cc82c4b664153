/*
 * Stores circle alerts through AlertRoad into a database opened for each test instance. It checks
 * that the CSV export writes each alert on one line of the alert stream and each point on one line
 * of the point stream. It also checks that an alert stored before a close is still counted after
 * the database is opened again.
 */
package com.mivovik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivovik.managers.AlertRoad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** The fixed alert database: its CSV export, and a close then an open. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * Opened as the test instance is built, so each test method starts with an open database.
     */
    private final Database db = new Database(RuntimeEnvironment.getApplication()).openDb();

    /** A circle alert's point on latitude 48.85, 150 m wide. */
    private static double[] at(double lng) {
        return new double[] {48.85, lng, 2, 150};
    }

    @Test
    public void csvExportWritesEachAlertOnceAndEachPointOnce() {
        // Alert 77 has two points and alert 78 one, so the export should hold 2 alert lines and 3
        // point lines.
        AlertRoad.store(db, 77, 101, 50, 'C', at(2.34), at(2.35));
        AlertRoad.store(db, 78, 101, 50, 'C', at(2.36));
        ByteArrayOutputStream alerts = new ByteArrayOutputStream();
        ByteArrayOutputStream points = new ByteArrayOutputStream();
        db.findAllRadars(alerts, points);
        String[] alertLines = alerts.toString().split("\n");
        assertEquals(2, alertLines.length);
        assertTrue(alertLines[0], alertLines[0].startsWith("Static Alert id:77,type:101,"));
        assertTrue(alertLines[1], alertLines[1].startsWith("Static Alert id:78,type:101,"));
        // Three point lines show that the two points of alert 77 are not written twice, nor mixed
        // into the alert lines.
        assertEquals(3, points.toString().split("\n").length);
    }

    @Test
    public void closedDatabaseOpensAgain() {
        AlertRoad.store(db, 77, 101, 50, 'C', at(2.34));
        db.closeDb();
        db.openDb();
        // A count of 1 shows the stored row survived the close and the reopen.
        assertEquals(1, db.getAlertsCount());
    }
}
