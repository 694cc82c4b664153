/*
 * Feeds replies straight into SurroundManager.onSurroundRequestSucceed, skipping the network, and
 * checks the broadcasts it sends. start registers a receiver for one action, converted by
 * WpBroadcastHandler into the app's full action name, then starts the manager. reply hands over a
 * response and idles the main looper, so queued broadcasts reach received before any assertion.
 * Each test stops the manager at the end.
 */
package com.mivovik.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.mivovik.communication.responses.surroundresponses.NextRealTimeAlertResponse;
import com.mivovik.communication.responses.surroundresponses.SurroundRequestResponse;
import com.mivovik.core.broadcasts.WpBroadcastHandler;
import com.mivovik.enums.ViewMode;
import com.mivovik.models.Speed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Surround replies turned into broadcasts: the road limit and the next live alert. */
@RunWith(RobolectricTestRunner.class)
public class SurroundManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast of the registered action, in order of delivery.
     */
    private final List<Intent> received = new ArrayList<>();
    private final SurroundManager surround = new SurroundManager();

    /** Starts the manager (no fix, so it sends nothing) and records the broadcasts of one action. */
    private void start(String action) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(WpBroadcastHandler.convertBroadcastAction(app, action)));
        Bundle params = new Bundle();
        // An interval of one hour (3 600 000 ms) keeps periodic requests out of the test's short
        // run.
        params.putInt(SurroundManager.INTERVAL, 3600000);
        surround.start(params, app);
    }

    private void reply(SurroundRequestResponse reply) {
        surround.onSurroundRequestSucceed(reply);
        // Broadcasts are delivered through the main looper, so idling it is what fills received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHigherRoadLimitRaisesTheSpeedLimit() {
        // The SpeedManager is started before the replies, so it is running when the road limits
        // arrive.
        new SpeedManager().start(new Bundle(), app);
        start("maxSpeedChangedBroadcast");
        // 50 and then 90: the last broadcast must carry 90, so a rise in the limit is passed on
        // rather than ignored.
        for (int limit : new int[] {50, 90}) {
            SurroundRequestResponse road = new SurroundRequestResponse();
            road.mode = ViewMode.ROAD.ordinal();
            road.speedLimit = limit;
            reply(road);
        }
        // Only the latest broadcast counts.
        Speed limit = received.get(received.size() - 1).getParcelableExtra("maxSpeedChangedBroadcast.speedData");
        // Read back in km/h, with a 0.01 tolerance for unit conversion.
        assertEquals(90, limit.valueForUnit(Speed.Unit.KMH), 0.01);
        surround.stop();
    }

    @Test
    public void aNamedNextAlertIsForwarded() {
        start("nextRealTimeAlertReceivedBroadcast");
        SurroundRequestResponse zone = new SurroundRequestResponse();
        zone.nextRealTimeAlert = new NextRealTimeAlertResponse();
        zone.nextRealTimeAlert.type = 621;
        // The alert carries a type, a name and a distance of 800.
        zone.nextRealTimeAlert.name = "Accident";
        zone.nextRealTimeAlert.distance = 800;
        reply(zone);
        // Only checks that the first broadcast carries the data extra.
        assertNotNull(received.get(0).getParcelableExtra("nextRealTimeAlertReceivedBroadcast.data"));
        surround.stop();
    }
}
