/*
 * Posts a real-time alert action to the rtaUrl endpoint and reports the result to a
 * SendRTARequestListener. The constructor gives JSONRequestListener the response class, the POST
 * type, the URL and the "rtas" tag, and keeps the action inputs in fields. generateBody builds the
 * form from those fields, and the two callbacks turn a failure into one integer code or echo the
 * action back on success.
 */
package com.mivovik.communication.requests;

import android.content.Context;
import android.location.Location;

import com.mivovik.communication.core.JSONRequestListener;
import com.mivovik.communication.core.WopataHttpRequest;
import com.mivovik.communication.listeners.SendRTARequestListener;
import com.mivovik.communication.responses.surroundresponses.RealTimeAlertsResponsesRTA;
import com.mivovik.communication.utils.RequestBodyCreator;
import com.mivovik.config.ServerConfig;
import com.mivovik.enums.Errors;
import com.mivovik.models.alerts.Alert;
import com.mivovik.utils.PersistentDataUtils;
import com.mivovik.utils.ServerUtils;

public class SendRTARequest extends JSONRequestListener {

    private SendRTARequestListener mListener;
    private Location mLocation;
    /**
     * Sent as actionId. A value of 0 sends the full alert, and any other value sends only the
     * alert's identifier. The value is passed back to the listener on success.
     */
    private int mAction;
    private Alert mAlert;
    private int mDirection;
    private String mRoadName;

    public SendRTARequest(Context context, SendRTARequestListener listener, Location location,
                          int action, Alert alert, int direction, String roadName) {
        super(context, RealTimeAlertsResponsesRTA.class, WopataHttpRequest.Type.POST,
                ServerConfig.rtaUrl(), "rtas");

        this.mListener = listener;
        this.mLocation = location;
        this.mAction = action;
        this.mAlert = alert;
        this.mDirection = direction;
        this.mRoadName = roadName;
    }

    @Override
    public String generateBody() {
        RequestBodyCreator requestBodyCreator = new RequestBodyCreator(WopataHttpRequest.Type.POST);

        // Fields shared by every action are added before the action-specific ones. Both branches
        // below read mAlert, so it must not be null, and mDirection only reaches the body when
        // mAction is 0.
        requestBodyCreator
                .add("deviceId", ServerUtils.getPhoneUniqueIdentifier(getContext()))
                .add("accountId", PersistentDataUtils.getAccountId(getContext()))
                .add("actionId", String.valueOf(mAction))
                .add(ServerUtils.getPhoneStats(getContext()))
                .add(ServerUtils.getSDInfo(mLocation, false, mRoadName));

        // action 0 sends the full alert info, other actions only reference the alert id
        if (mAction == 0) requestBodyCreator.add(ServerUtils.getAlertInfo(mLocation, mAlert, mDirection));
        else requestBodyCreator.add("alertId", String.valueOf(mAlert.getIdentifier()));

        return requestBodyCreator.create();
    }

    @Override
    protected <T> boolean isResponseValid(T response) {
        RealTimeAlertsResponsesRTA res = (RealTimeAlertsResponsesRTA) response;
        // A missing or empty errors list counts as invalid. For example, errors [0] is valid,
        // while [] or [7] is not, and [7] then reaches onRequestError.
        return !(res.errors == null || res.errors.size() <= 0) && res.errors.get(0).intValue() == 0;
    }

    @Override
    public <T> void onRequestError(T response, Exception exception) {
        super.onRequestError(response, exception);
        if (mListener != null) {
            RealTimeAlertsResponsesRTA res = (RealTimeAlertsResponsesRTA) response;
            int errorToSend = Errors.INTERNAL_ERROR; // unknown error

            // The class is compared exactly, so a subclass of either request exception falls
            // through to INTERNAL_ERROR. An InvalidResponseException whose response has no error
            // codes also keeps INTERNAL_ERROR.
            Class exceptionClass = exception.getClass();

            if (exceptionClass == JSONRequestListener.RequestIOException.class)
                errorToSend = Errors.SERVER_NOT_RESPONDING; // request I/O failure
            else if (exceptionClass == JSONRequestListener.InvalidResponseException.class) {
                if (res != null && res.errors != null && res.errors.size() > 0)
                    errorToSend = res.errors.get(0).intValue();
            }

            mListener.onSendRTARequestError(errorToSend);
        }
    }

    @Override
    public <T> void onRequestSucceed(T response) {
        super.onRequestSucceed(response);
        if (mListener != null) mListener.onSendRTARequestSucceed(mAction);
    }
}
