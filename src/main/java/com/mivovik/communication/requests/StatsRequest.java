/*
 * Posts device, account and phone statistics to statsUrl and hands the parsed
 * StatsRequestResponse, or an integer error code, to a StatsRequestListener. The constructor
 * passes randomServer to JSONRequestListener along with the response class, the POST type, the URL
 * and the "stats" tag. The single mError field decides both validity and the error code that is
 * reported.
 */
package com.mivovik.communication.requests;

import android.content.Context;
import android.location.Location;

import com.mivovik.communication.core.JSONRequestListener;
import com.mivovik.communication.core.WopataHttpRequest;
import com.mivovik.communication.listeners.StatsRequestListener;
import com.mivovik.communication.responses.statsresponses.StatsRequestResponse;
import com.mivovik.communication.utils.RequestBodyCreator;
import com.mivovik.config.ServerConfig;
import com.mivovik.enums.Errors;
import com.mivovik.utils.PersistentDataUtils;
import com.mivovik.utils.ServerUtils;

public class StatsRequest extends JSONRequestListener {

    private StatsRequestListener mListener;
    private Location mLocation;

    public StatsRequest(Context context, StatsRequestListener listener, Location location, boolean randomServer) {
        super(context, StatsRequestResponse.class, WopataHttpRequest.Type.POST,
                ServerConfig.statsUrl(), "stats", randomServer);

        mListener = listener;
        mLocation = location;
    }

    @Override
    public String generateBody() {
        RequestBodyCreator requestBodyCreator = new RequestBodyCreator(WopataHttpRequest.Type.POST);

        requestBodyCreator
                .add("deviceId", ServerUtils.getPhoneUniqueIdentifier(getContext()))
                .add("accountId", PersistentDataUtils.getAccountId(getContext()))
                .add(ServerUtils.getPhoneStats(getContext()));

        return requestBodyCreator.create();
    }

    @Override
    protected <T> boolean isResponseValid(T response) {
        StatsRequestResponse res = (StatsRequestResponse) response;
        // Only mError equal to 0 counts as valid. Any other value, for example 3, sends the
        // response to onRequestError, which forwards that 3 when the exception is an
        // InvalidResponseException.
        return res.mError == 0;
    }

    @Override
    public <T> void onRequestError(T response, Exception exception) {
        super.onRequestError(response, exception);
        if (mListener != null) {
            StatsRequestResponse res = (StatsRequestResponse) response;
            int errorToSend = Errors.INTERNAL_ERROR; // unknown error

            // The class is compared exactly, so subclasses of the two request exceptions are
            // reported as INTERNAL_ERROR.
            Class exceptionClass = exception.getClass();

            if (exceptionClass == JSONRequestListener.RequestIOException.class)
                errorToSend = Errors.SERVER_NOT_RESPONDING; // request I/O failure
            else if (exceptionClass == JSONRequestListener.InvalidResponseException.class) {
                if (res != null) errorToSend = res.mError;
            }

            mListener.onStatsRequestError(errorToSend);
        }
    }

    @Override
    public <T> void onRequestSucceed(T response) {
        super.onRequestSucceed(response);
        if (mListener != null) {
            StatsRequestResponse res = (StatsRequestResponse) response;
            // The whole parsed response is passed on, so the listener reads the statistics
            // directly from it.
            mListener.onStatsRequestSucceed(res);
        }
    }
}
