/*
 * Builds a private backend data directory and points the backend at it through a system property
 * set before the backend starts. Four stub files are copied as they are, and an alerts.json with
 * two alerts for "fr" is written here. The update that follows must end FAILED, leave no alerts
 * around 48.85, 2.35 and keep the "fr" last update stamp at 0, so even the first alert is not
 * kept.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertEquals;

import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import backend.BackendServer;

/** An update whose reply breaks after some orders fails and commits none of them (own JVM: fresh database). */
@RunWith(RobolectricTestRunner.class)
public class UpdateBrokenReplyTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
        // Cleared so that a later test in the same JVM does not read this temporary directory.
        System.clearProperty(BackendServer.DATA_PROPERTY);
    }

    @Test
    public void replyBrokenAfterAnAlertCommitsNothing() throws IOException {
        // The second alert's point type is one the app does not know: the reply fails after the first.
        Path data = Files.createTempDirectory("backend-data");
        for (String name : Arrays.asList("ads.json", "countries.json", "roads.json", "products.json")) {
            // The temporary directory starts empty, so Files.copy never meets an existing file
            // here.
            Files.copy(Paths.get("stubs/backend/data", name), data.resolve(name));
        }
        String point = "{\"inOut\": \"%s\", \"lat\": 48.85, \"lon\": 2.35, \"width\": 100}";
        String alert = "{\"id\": %d, \"type\": 201, \"shape\": \"C\", \"changed\": 1400000000, \"points\": [%s]}";
        // With the formats filled in, the file reads {"fr": [alert 2001 with one "TGT" point,
        // alert 2002 with one "NEAR" point]}; both alerts have type 201 and shape "C", and each
        // has its single point at 48.85, 2.35.
        Files.write(data.resolve("alerts.json"), ("{\"fr\": [" + String.format(alert, 2001, String.format(point, "TGT"))
                + ", " + String.format(alert, 2002, String.format(point, "NEAR")) + "]}").getBytes());
        System.setProperty(BackendServer.DATA_PROPERTY, data.toString());
        Backend.start();
        Phone phone = new Phone();
        assertEquals(UpdateActivity.FAILED, UpdateTest.updateAfterCheck(phone));
        assertEquals("{}", UpdateTest.alertsNearby().toString());
        assertEquals(0L, UpdateTest.lastUpdate(phone));
    }
}
