/*
 * Feeds canned update.php replies into a single UpdateRequest through its start and succeed
 * callbacks. The listener records each success value, each inserted alert id, and an end marker
 * when status -1 arrives. Parsing finishes on its own time, so each reply waits on a semaphore
 * that the end marker releases. Reusing the one request shows that a reply's outcome does not
 * spoil the next.
 */
package com.mivovik.communication.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.mivovik.communication.listeners.UpdateRequestListener;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** update.php replies fed to one UpdateRequest; each call the listener gets is listed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRequestTest {
    /**
     * The calls may be written from whatever thread parses the reply while the test thread reads
     * them, hence a list built for concurrent access.
     */
    private final List<String> mCalls = new CopyOnWriteArrayList<>();
    private final Semaphore mEnded = new Semaphore(0);
    private final UpdateRequest mRequest = new UpdateRequest(new UpdateRequestListener() {
        public void onUpdateSucceed(String value, int length) { mCalls.add(value); }
        public void onUpdateStatusChanged(int status, boolean fromError, int length) {
            // Status -1 marks the end of a reply, and fromError tells whether it ended in failure;
            // the other statuses are ignored.
            if (status == -1) {
                mCalls.add("end error=" + fromError);
                mEnded.release();
            }
        }
        public void onUpdateError(int code) { }
        public void onUpdateInsertPointOrder(ContentValues values) { }
        public void onUpdateInsertAlertOrder(ContentValues values) { mCalls.add("alert " + values.get("id")); }
        public void onUpdateDeleteAlertOrder(ContentValues values) { }
    });

    private String reply(String json) throws Exception {
        // Cleared so each reply's list holds only its own calls, since mRequest is reused.
        mCalls.clear();
        mRequest.httpRequestStart("update");
        BasicHttpResponse res = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        res.setEntity(new StringEntity(json));
        // With ASCII-only JSON, the length in characters is also the length in bytes.
        res.setHeader("Content-Length", String.valueOf(json.length()));
        mRequest.httpRequestSucceed("update", res);
        // Fails the test if the end marker does not come within 10 s.
        assertTrue(mEnded.tryAcquire(10, TimeUnit.SECONDS));
        return mCalls.toString();
    }

    @Test
    public void fieldsAfterAnErrorListOfTwoAreRead() throws Exception {
        // The two-element error array gives a single "error:5" success, and the fields after it
        // are still read.
        assertEquals("[error:5, country:fr, lastUpdateDate:7, end error=false]",
                reply("{\"error\":[5,6],\"country\":\"fr\",\"lastUpdateDate\":7}"));
    }

    @Test
    public void anOrderWithoutShapeIsSkippedAndTheNextIsKept() throws Exception {
        String point = "{\"inOut\":\"TGT\",\"trcSeq\":1,\"lat\":48.85,\"lon\":2.35,\"widthToPrevious\":100}";
        // The first order has an empty alertShp and gives no insert call, while the second, with
        // shape C, is inserted as alert 2; each order still reports an "update:" success.
        assertEquals("[update:, alert 2, update:, end error=false]", reply("{\"update\":["
                + "{\"action\":\"insert\",\"alertId\":1,\"idType\":201,\"alertShp\":\"\",\"geometry\":[" + point + "]},"
                + "{\"action\":\"insert\",\"alertId\":2,\"idType\":201,\"alertShp\":\"C\",\"geometry\":[" + point + "]}]}"));
    }

    @Test
    public void aFailedReplyLeavesTheNextOneSucceeding() throws Exception {
        // A truncated JSON reply ends with error=true, and the same request then reads a complete
        // reply as usual.
        assertEquals("[end error=true]", reply("{\"country\":"));
        assertEquals("[country:fr, end error=false]", reply("{\"country\":\"fr\"}"));
    }
}
