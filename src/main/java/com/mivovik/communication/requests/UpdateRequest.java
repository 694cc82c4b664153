/*
 * Sends a POST with device, account, last-update time, country and phone stats to the update URL,
 * then streams the JSON reply on a worker thread and turns it into listener callbacks.
 * generateBody builds the form body, and httpRequestSucceed reads the Content-Length, reports it
 * and starts a thread that walks the reply token by token with a Jackson parser. The top-level
 * fields country, lastUpdateDate, summary and error are passed on as "name:value" strings. Each
 * record of the update array is rebuilt as JSON text, parsed by Gson in prepareOrder and turned by
 * execOrder into delete, alert-insert and point-insert ContentValues. mIsInterrupted and mHasError
 * are shared by the HTTP callbacks, the worker thread and interruptProcessingContent, and
 * httpRequestStart resets them before each response.
 */
package com.mivovik.communication.requests;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;
import com.mivovik.communication.core.BasicHttpRequestListener;
import com.mivovik.communication.core.HttpRequestHandler;
import com.mivovik.communication.core.WopataHttpRequest;
import com.mivovik.communication.listeners.UpdateRequestListener;
import com.mivovik.communication.responses.surroundresponses.AlertPointResponse;
import com.mivovik.communication.responses.updateresponses.UpdateRealTimeAlertResponse;
import com.mivovik.config.ServerConfig;
import com.mivovik.enums.Errors;
import com.mivovik.models.points.AlertPoint;
import com.mivovik.utils.CompressionUtils;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;
import com.mivovik.utils.ServerUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.io.JsonStringEncoder;

/**
 * Each instance keeps the parser, reader and flags of the response being processed in fields, so
 * the HTTP callbacks, the worker thread and interruptProcessingContent all work on the same state.
 */
public class UpdateRequest extends BasicHttpRequestListener {

    private final String LOG_NAME = getClass().getSimpleName();
    /**
     * Holds the worker thread created in httpRequestSucceed.
     */
    private Thread mProcessingContent =null;
    /**
     * May be null; every callback below checks it before use.
     */
    private UpdateRequestListener mListener;

    public UpdateRequest(UpdateRequestListener listener) {
        mListener = listener;
    }

    public enum Type {ALERT, POINT}

    /**
     * execOrder maps the server's action string onto DELETE or INSERT, and UPDATE shares INSERT's
     * branch there.
     */
    public enum Action {UPDATE, INSERT, DELETE}

    /**
     * The handler is created with the request id "update", and the reply arrives later through
     * httpRequestSucceed or httpRequestError. The debug log prints the whole body, device and
     * account ids included.
     */
    public void execute(long lastUpdate, String country, Context context) {
        final HttpRequestHandler handler = new HttpRequestHandler(this, "update");
        WopataHttpRequest request = new WopataHttpRequest(context, "post", ServerConfig.updateUrl(), handler);
        String bodyContent = generateBody(lastUpdate, country, context);
        DebugUtils.log(LOG_NAME, "execute(request: " + bodyContent + ")");
        request.setBody(bodyContent);
        request.execute();
    }

    /**
     * This builds the fields in a fixed order: device, account, last update and country, followed
     * by every phone stat as key=value, its value URL-encoded as RequestBodyCreator does.
     */
    private String generateBody(long lastUpdate, String country, Context context) {
        String body = "";
        body += "deviceId=" + ServerUtils.getPhoneUniqueIdentifier(context);
        body += "&accountId=" + PersistentDataUtils.getAccountId(context);
        body += "&lastUpdate=" + lastUpdate;
        body += "&country=" + country;
        final Map<String, String> data = ServerUtils.getPhoneStats(context);
        String key, value;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            // String.valueOf turns a null stat into the text "null" before encoding. The
            // one-argument encode uses the platform default charset, keys are written unencoded,
            // and the stats appear in the map's iteration order.
            body += "&" + key + "=" + URLEncoder.encode(String.valueOf(value));
        }
        return body;
    }

    // //////////////////////////////////////////////////////
    // REQUEST EVENT
    // //////////////////////////////////////////////////////

    /**
     * Triggered when a Http request goes wrong
     */
    @Override
    public void httpRequestError(String requestId, Exception e) {
        // Every failure, whatever the exception, reaches the listener as SERVER_NOT_RESPONDING,
        // after the base class has handled it.
        DebugUtils.log(LOG_NAME, " HttpRequestError=" + requestId);
        super.httpRequestError(requestId, e);
        if (mListener != null) {
            mListener.onUpdateError(Errors.SERVER_NOT_RESPONDING);
        }

    }

    @Override
    public void httpRequestStart(String requestId) {
        // The worker thread's finally block calls interruptProcessingContent, which leaves
        // mIsInterrupted true. Without this reset, the next response would return early from
        // httpRequestSucceed without being parsed.
        super.httpRequestStart(requestId);
        // we are ready again to build objects
        mIsInterrupted = false;
        mHasError = false;
    }

    /**
     * Reads the stream to its end in 1024-char chunks and closes it in finally, so the same stream
     * cannot be parsed afterwards.
     */
    public void logStreamContent(InputStream content) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(content));
        final char[] tmp = new char[1024];
        try {
            while (reader.read(tmp) != -1) {
                DebugUtils.log(LOG_NAME, "ORDER RECEIVE : " + new String(tmp));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                content.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The parser and reader are fields so that interruptProcessingContent, called from another
     * thread, can close them and stop the parse loop.
     */
    private JsonParser mParser = null;
    private Gson mGson;
    private JsonFactory mJsonFactory;
    private BufferedReader mReader = null;

    /**
     * Executes an update order received from the server
     *
     * @param order the parsed order
     * @param currentLen number of characters of the response read so far
     */
    private void execOrder(UpdateRealTimeAlertResponse order, int currentLen) {
        DebugUtils.log(LOG_NAME, "execOrder");
        // map the server action to an Action
        Action action = order.action.equals("delete") ?
                Action.DELETE
                : Action.INSERT;

        // Any action string other than exactly "delete" lands in INSERT. A null action throws here
        // and ends the whole parse in the worker's catch block.
        switch (action) {
            case DELETE:
                // A delete order carries only the alert id.
                ContentValues deleteAlertUpdate = new ContentValues();
                deleteAlertUpdate.put("id", order.id);
                if (mListener != null) {
                    mListener.onUpdateDeleteAlertOrder(deleteAlertUpdate);
                }
                break;
            case UPDATE:
            case INSERT:
                DebugUtils.log(LOG_NAME, "execOrder:update " + order.id + " " + order.nextDistance);
                // A null or empty shape is compressed as ' ' here; the check below then skips the
                // order, and parsing goes on with the next one.
                final String alertData = CompressionUtils
                        .compressAlertWithType(order.type, order.speed, order.unit,
                                order.shape == null || order.shape.isEmpty() ? ' ' : order.shape.charAt(0), order.nextDistance);
                ContentValues insertAlertUpdate = new ContentValues();
                insertAlertUpdate.put("id", order.id);
                insertAlertUpdate.put("data", alertData);

                // Only if all params of alert are not null we can insert AND also with points
                if (mListener != null && (order.shape != null && !order.shape.equals("") && order.type != 0 && order.id != 0 && order.points != null && order.points.size() > 0)) {
                    DebugUtils.log(LOG_NAME, "execOrder:update condition" + order.id);
                    // The alert is sent before its points, so each point row can refer to it
                    // through alert_id.
                    mListener.onUpdateInsertAlertOrder(insertAlertUpdate);
                    final ArrayList<AlertPointResponse> points = order.points;
                    if (points != null && !points.isEmpty()) {
                        final Iterator<AlertPointResponse> iterator = points.iterator();
                        while (iterator.hasNext()) {
                            AlertPointResponse point = iterator.next();
                            // point.type must match an AlertPoint.Type constant name exactly, or
                            // valueOf throws and the parse stops. The ordinal is what gets stored,
                            // so reordering the enum changes the stored data.
                            final Map<String, String> data = CompressionUtils.compressAlertPointWithType(AlertPoint.Type.valueOf(point.type).ordinal(), point.sequenceId,
                                    Double.toString(point.lat), Double.toString(point.lng), point.boxWidth);
                            ContentValues insertPointUpdate = new ContentValues();
                            // The lat and lng values come back from the compression helper as
                            // strings under "latLight" and "lngLight". A missing entry makes
                            // parseDouble throw.
                            insertPointUpdate.put("lat", Double.parseDouble(data.get("latLight")));
                            insertPointUpdate.put("lng", Double.parseDouble(data.get("lngLight")));
                            insertPointUpdate.put("data", data.get("data"));
                            insertPointUpdate.put("alert_id", order.id);
                            if (mListener != null) {
                                mListener.onUpdateInsertPointOrder(insertPointUpdate);
                            }
                        }
                    }
                }

                break;
            default:
                break;
        }
        // Reached for every order, whether it was deleted, inserted or skipped by the check above,
        // so the listener gets the running length once per order.
        if (mListener != null) {
            mListener.onUpdateSucceed("update:", currentLen);
        }
    }

    /**
     * Creates the Gson and JsonFactory only once per instance, and later responses reuse them.
     */
    private void init() {
        if (mGson == null) {
            mGson = new Gson();
        }
        if (mJsonFactory == null) {
            mJsonFactory = new JsonFactory();
        }
    }

    /**
     * Fields missing from the rebuilt text keep Gson's defaults of 0 or null, and the insert check
     * in execOrder relies on those defaults.
     */
    private void prepareOrder(String currentOrder, int currentLen) {
        final UpdateRealTimeAlertResponse order = mGson.fromJson(currentOrder, UpdateRealTimeAlertResponse.class);
        DebugUtils.log(LOG_NAME, "prepareOrder response" + order);
        execOrder(order, currentLen);
    }

    /**
     * Triggered when a Http request completes
     */
    @Override
    public void httpRequestSucceed(String requestId, final HttpResponse res) {
        super.httpRequestSucceed(requestId, res);

        // Set by interruptProcessingContent, so a response that arrives after an abort is ignored.
        if (mIsInterrupted) {
            return;
        }

        // content length
        if (res == null || res.getFirstHeader("Content-Length") == null || res.getFirstHeader("Content-Length").getValue() == null) {
            return;
        }

        // A non-numeric header value throws NumberFormatException here, before the worker thread
        // starts.
        int contentLength = Integer.parseInt(res.getFirstHeader("Content-Length").getValue());

        // debug
        DebugUtils.log(LOG_NAME, "HttpResponse : " + res);
        DebugUtils.log(LOG_NAME, "Content Length : " + contentLength);

        if (mListener != null) {
            // Status 1 with the content length marks the start. The worker later reports -1
            // together with the error flag.
            mListener.onUpdateStatusChanged(1,
                    false, contentLength);
        }

        // Parse JSON in another thread
        mProcessingContent = new Thread() {
            @Override
            public void run() {
                try {
                    init();

                    int currentLen = 0;
                    int ordersRead = 0;

                    // reader over the response body
                    mReader = new BufferedReader(new InputStreamReader(res.getEntity().getContent(), "UTF-8"));
                    // ask json for a parser for the body
                    mParser = mJsonFactory.createJsonParser(mReader);

                    // all values are simple except list because compounded
                    mParser.nextToken();
                    // The first nextToken consumed the opening '{', so each round starts on a
                    // top-level field name. The reply must therefore be a JSON object.
                    while (mParser.nextToken() != JsonToken.END_OBJECT) {
                        final String name = mParser.getCurrentName();
                        // For example, the field "summary" adds 7 + 6 = 13. Values are counted
                        // only for error and update, so currentLen is an estimate of the
                        // characters read.
                        currentLen += name.length() + 6; // account for the quotes and separators around the field
                        mParser.nextToken();

                        // The prefix sent to the listener is the field name followed by a colon.
                        if ("country".equals(name)) {
                            if (mListener != null) {
                                mListener.onUpdateSucceed("country:" + mParser.getText(), currentLen);
                            }
                        } else if ("lastUpdateDate".equals(name)) {
                            if (mListener != null) {
                                mListener.onUpdateSucceed("lastUpdateDate:" + mParser.getText(), currentLen);
                            }
                        } else if ("summary".equals(name)) {
                            if (mListener != null) {
                                mListener.onUpdateSucceed("summary:" + mParser.getText(), currentLen);
                            }

                        } else if ("error".equals(name)) {
                            // Only the first element of the error array is passed on. The
                            // others are skipped up to the closing ']'.
                            if (mParser.nextToken() != JsonToken.END_ARRAY) { // looking to ']' if it is not happen then error exists
                                // Adds the length of the first error text only.
                                currentLen += mParser.getTextLength();
                                if (mListener != null) {
                                    mListener.onUpdateSucceed("error:" + mParser.getText(), currentLen);
                                }
                                while (mParser.nextToken() != JsonToken.END_ARRAY) { }
                            }
                        } else if ("update".equals(name)) {
                            // record inside array
                            StringBuilder currentOrder = new StringBuilder();
                            // The buffer starts with '{'. A record is only closed and sent when
                            // the next "action" appears or the array ends.
                            currentOrder.append("{");
                            boolean isFirstOrder = true;
                            int depth = 0;
                            // The nextToken in the condition reads a record's '{' or the closing
                            // ']', and the one below moves to the record's first field name. Each
                            // record's first field must be action, since only that name is written
                            // back into the buffer.
                            while (mParser.nextToken() != JsonToken.END_ARRAY) {
                                mParser.nextToken();
                                // an "action" field starts a new order
                                final String nameField = mParser.getCurrentName();
                                if ("action".equals(nameField)) {
                                    ++ordersRead;

                                    if (!isFirstOrder) {
                                        currentOrder.append("}");
                                        final String order = currentOrder.toString();
                                        // The count includes both braces of the order.
                                        currentLen += order.length();
                                        prepareOrder(order, currentLen);
                                        currentOrder = new StringBuilder();
                                        currentOrder.append("{");
                                    }
                                    isFirstOrder = false;
                                    currentOrder.append("\"action\":");
                                }

                                // copy the tokens of the record
                                boolean isFirstItem = false;
                                // depth tracks nesting, so the '}' of nested objects
                                // such as points does not end the record. Only the '}' at depth 0
                                // stops the copy.
                                while (mParser.nextToken() != JsonToken.END_OBJECT || depth > 0) {
                                    if (mParser.getCurrentToken() == JsonToken.START_OBJECT) {
                                        depth++;
                                    }
                                    if (mParser.getCurrentToken() == JsonToken.END_OBJECT) {
                                        depth--;
                                    }
                                    final JsonToken tokenType = mParser.getCurrentToken();

                                    // A comma goes before a field name or a nested '{' unless the
                                    // previous token opened an object or array. Primitive values
                                    // inside arrays therefore get no commas between them.
                                    if ((tokenType == JsonToken.FIELD_NAME || tokenType == JsonToken.START_OBJECT) && isFirstItem) {
                                        currentOrder.append(",");
                                    }

                                    // Tokens are rebuilt as JSON text for Gson. For example, the
                                    // name speed and the value 50 become "speed":50, and string
                                    // values are quoted and escaped.
                                    if ((tokenType == JsonToken.VALUE_STRING || tokenType == JsonToken.FIELD_NAME))
                                    {
                                        currentOrder.append("\"");
                                    }

                                    currentOrder.append(tokenType == JsonToken.VALUE_STRING || tokenType == JsonToken.FIELD_NAME
                                            ? new String(JsonStringEncoder.getInstance().quoteAsString(mParser.getText())) : mParser.getText());

                                    if ((tokenType == JsonToken.VALUE_STRING || tokenType == JsonToken.FIELD_NAME)) {
                                        currentOrder.append("\"");
                                    }

                                    if (tokenType == JsonToken.FIELD_NAME)
                                    {
                                        currentOrder.append(":");
                                    }

                                    isFirstItem = true;

                                    if (tokenType == JsonToken.START_ARRAY || tokenType == JsonToken.START_OBJECT) {
                                        isFirstItem = false;
                                    }
                                }
                            }
                            //anyway add currentOrder to set of order
                            if (currentOrder != null) {
                                final int orderLength = currentOrder.length();
                                // An empty update array leaves only "{" in the buffer, so nothing
                                // is sent.
                                if (orderLength > 1) {
                                    currentOrder.append("}");
                                    final String order = currentOrder.toString();
                                    // The +1 counts the closing brace just appended. For example,
                                    // 60 gathered characters add 61.
                                    currentLen = currentLen + orderLength + 1;
                                    prepareOrder(order, currentLen);
                                }
                            }
                        }
                    }

                    // Counts the action fields seen, not the orders actually inserted.
                    DebugUtils.log(LOG_NAME, "NB ORDERS :[" + ordersRead + "]");
                } catch (Exception e) {
                    // Any exception, including one raised after interruptProcessingContent has
                    // closed or cleared the parser, is reported as an error in the final status.
                    mHasError = true;
                    e.printStackTrace();
                    DebugUtils.log(LOG_NAME, "IOException = " + e.getMessage());
                } finally {
                    // Releases the response whether parsing succeeded or not.
                    ServerUtils.finishRequest(res);
                    if (mListener != null) {
                        mListener.onUpdateStatusChanged(-1,
                                mHasError, -1);
                    }
                    // This sets mIsInterrupted, which is why httpRequestStart must clear it.
                    interruptProcessingContent();
                }
            }
        };
        mProcessingContent.start();
    }

    /**
     * Set by the worker thread on any exception and reported in its final status change, then
     * cleared in httpRequestStart.
     */
    private boolean mHasError = false;

    private boolean mIsInterrupted = false;

    /**
     * Can be called from outside to abort a running parse. The flag is set first so that a pending
     * httpRequestSucceed returns early. If closing the reader throws, the parser is not closed and
     * neither field is cleared.
     */
    public void interruptProcessingContent() {
        try {
            mIsInterrupted = true;
            if (mReader != null) {
                mReader.close();
            }
            if (mParser != null) {
                mParser.close();
            }
            mParser = null;
            mReader = null;
        } catch (IOException e) {
            DebugUtils.log(LOG_NAME, "IOException e:" + e.getMessage());
        }
    }

}
