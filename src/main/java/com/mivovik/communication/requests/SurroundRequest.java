/*
 * Posts the device's location and road name, along with device, account and phone data, to
 * surroundUrl, and delivers the SurroundRequestResponse or an error code to a
 * SurroundRequestListener. Location and road name can be changed after construction through the
 * setters, and generateBody reads whatever the fields hold when it runs. A response is valid only
 * when the first entry of its error list is 0.
 */
package com.mivovik.communication.requests;

import android.content.Context;
import android.location.Location;

import com.mivovik.communication.core.JSONRequestListener;
import com.mivovik.communication.core.WopataHttpRequest;
import com.mivovik.communication.listeners.SurroundRequestListener;
import com.mivovik.communication.responses.surroundresponses.SurroundRequestResponse;
import com.mivovik.communication.utils.RequestBodyCreator;
import com.mivovik.config.ServerConfig;
import com.mivovik.enums.Errors;
import com.mivovik.utils.PersistentDataUtils;
import com.mivovik.utils.ServerUtils;

public class SurroundRequest extends JSONRequestListener {

    private SurroundRequestListener mListener;
    private Location mLocation;

    private String mRoadName;

    public SurroundRequest(Context context, SurroundRequestListener listener,
                           Location location, String roadName) {
        super(context, SurroundRequestResponse.class, WopataHttpRequest.Type.POST, ServerConfig.surroundUrl(), "surround");

        this.mListener = listener;
        this.mLocation = location;
        this.mRoadName = roadName;
    }

    /**
     * Replaces the location that generateBody reads, so a body built after this call uses the new
     * value.
     */
    public void setLocation(Location location) {
        this.mLocation = location;
    }

    /**
     * Works like setLocation, for the road name passed to getSDInfo.
     */
    public void setRoadName(String roadName) {
        this.mRoadName = roadName;
    }

    @Override
    public String generateBody() {
        RequestBodyCreator requestBodyCreator = new RequestBodyCreator(WopataHttpRequest.Type.POST);

        // getSDInfo receives true as its second argument here, where SendRTARequest passes false.
        requestBodyCreator
                .add("deviceId", ServerUtils.getPhoneUniqueIdentifier(getContext()))
                .add("accountId", PersistentDataUtils.getAccountId(getContext()))
                .add(ServerUtils.getSDInfo(mLocation, true, mRoadName))
                .add(ServerUtils.getPhoneStats(getContext()));

        return requestBodyCreator.create();
    }

    @Override
    protected <T> boolean isResponseValid(T response) {
        SurroundRequestResponse res = (SurroundRequestResponse) response;
        // For example, error [0] passes, while a null or empty list, or [4], fails and leads to
        // onRequestError.
        return !(res.error == null || res.error.size() <= 0) && res.error.get(0).intValue() == 0;
    }

    @Override
    public <T> void onRequestError(T response, Exception exception) {
        super.onRequestError(response, exception);
        if (mListener != null) {
            int errorToSend = Errors.INTERNAL_ERROR; // unknown error

            // A null response is reported as SERVER_NOT_RESPONDING whatever the exception is. This
            // is what lets the else branch cast and read res without a null check.
            if (response == null) {
                errorToSend = Errors.SERVER_NOT_RESPONDING; // request I/O failure

            } else {
                SurroundRequestResponse res = (SurroundRequestResponse) response;
                Class exceptionClass = exception.getClass();

                if (exceptionClass == JSONRequestListener.RequestIOException.class)
                    errorToSend = Errors.SERVER_NOT_RESPONDING;
                else if (exceptionClass == JSONRequestListener.InvalidResponseException.class) {
                    // res cannot be null in this branch, so only the error list needs
                    // checking.
                    if (res.error != null && res.error.size() > 0)
                        errorToSend = res.error.get(0).intValue();
                }
            }

            mListener.onSurroundRequestError(errorToSend);
        }
    }

    @Override
    public <T> void onRequestSucceed(T response) {
        super.onRequestSucceed(response);
        if (mListener != null) {
            SurroundRequestResponse res = (SurroundRequestResponse) response;
            // On success the listener receives the full parsed response.
            mListener.onSurroundRequestSucceed(res);
        }
    }
}
