/*
 * Builds an update.php request and drops it without running it. It then runs a check request
 * against a loopback server socket that accepts connections but never reads or answers. The check
 * must report DID_START and then DID_ERROR when its read times out, rather than hang, so building
 * the first request must not affect the timeout of the second.
 */
package com.mivovik.communication.core;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Requests to a server that accepts and never answers. */
@RunWith(RobolectricTestRunner.class)
public class WopataHttpRequestTest {

    @Test
    public void anOrdinaryRequestAfterAnUpdateOneStillTimesOut() throws Exception {
        LinkedBlockingQueue<Integer> messages = new LinkedBlockingQueue<>();
        // Overriding sendMessageAtTime catches every message the request sends and records its
        // code in a blocking queue, so the test thread can wait for them without any looper
        // running.
        Handler handler = new Handler() {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return messages.add(msg.what);
            }
        };
        // Port 0 picks a free port, with a backlog of 5; the system completes the connection into
        // that backlog, but accept is never called, so no reply ever comes.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new WopataHttpRequest(RuntimeEnvironment.getApplication(), "post", "update.php", handler, false, false);
            WopataHttpRequest check = new WopataHttpRequest(RuntimeEnvironment.getApplication(), "post",
                    "http://127.0.0.1:" + silent.getLocalPort() + "/check.php", handler, false, false);
            Thread run = new Thread(check);
            // A daemon thread cannot keep the JVM alive if the request never ends.
            run.setDaemon(true);
            run.start();
            // The 40 s wait is twice the 20 s read timeout.
            assertEquals(WopataHttpRequest.DID_START, (int) messages.poll(40, TimeUnit.SECONDS));
            // the 20 s read timeout ends it
            assertEquals(Integer.valueOf(WopataHttpRequest.DID_ERROR), messages.poll(40, TimeUnit.SECONDS));
        }
    }
}
