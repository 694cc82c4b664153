package com.mivovik.communication.requests;

import android.content.Context;

import com.mivovik.communication.core.JSONRequestListener;
import com.mivovik.communication.core.WopataHttpRequest;
import com.mivovik.communication.listeners.UpdateCarRequestListener;
import com.mivovik.communication.responses.loginresponses.UpdateCarRequestResponse;
import com.mivovik.communication.utils.RequestBodyCreator;
import com.mivovik.config.ServerConfig;
import com.mivovik.enums.Errors;
import com.mivovik.utils.PersistentDataUtils;
import com.mivovik.utils.ServerUtils;

/**
 * Posts the car model and colour for the stored account, with action "updateCar" and appId always
 * "0".
 */
public class UpdateCarRequest extends JSONRequestListener {

    private UpdateCarRequestListener mListener;
    private String mCarModel;
    private String mCarColor;

    public UpdateCarRequest(Context context, UpdateCarRequestListener listener,
                            String carModel, String carColor) {

        super(context, UpdateCarRequestResponse.class, WopataHttpRequest.Type.POST,
                ServerConfig.updateCarUrl(), "updateCarRequest");

        this.mListener = listener;
        this.mCarModel = carModel;
        this.mCarColor = carColor;
    }

    @Override
    public String generateBody() {
        RequestBodyCreator requestBodyCreator = new RequestBodyCreator(WopataHttpRequest.Type.POST);

        // carModel carries model and colour joined with no separator, e.g. model "3" + "Red" gives
        // "3Red", which PersistentDataUtils.setCarData splits back at the leading digits from the
        // check reply's myCarModel; a null value is sent as the text "null".
        requestBodyCreator
                .add("accountId", PersistentDataUtils.getAccountId(getContext()))
                .add("deviceId", ServerUtils.getPhoneUniqueIdentifier(getContext()))
                .add("appId", String.valueOf(0))
                .add("carModel", mCarModel + mCarColor) // we serialize both values
                .add("action", "updateCar");

        return requestBodyCreator.create();
    }

    @Override
    protected<T> boolean isResponseValid(T response) {
        UpdateCarRequestResponse res = (UpdateCarRequestResponse) response; //cast the response to our defined type
        // Exactly one messageId is required; a list of two entries starting with 0 is still
        // invalid.
        return !(res.messageId == null || res.messageId.size() != 1) && res.messageId.get(0).intValue() == 0; //get the first elem of the messageId, if 0 then good.
    }

    @Override
    public<T> void onRequestError(T response, Exception exception) {
        super.onRequestError(response, exception);
        if(mListener != null) { //we have a listener

            UpdateCarRequestResponse res = (UpdateCarRequestResponse) response;
            int errorToSend = Errors.INTERNAL_ERROR; // unknown error

            Class exceptionClass = exception.getClass();
            // Exact class match, so subclasses of these exceptions keep 9002.
            if(exceptionClass == JSONRequestListener.RequestIOException.class)
                errorToSend = Errors.SERVER_NOT_RESPONDING; // request I/O failure
            else if(exceptionClass == JSONRequestListener.InvalidResponseException.class) { //error from the server side
                // On error the first messageId is forwarded even when the list holds several; a
                // null or empty list keeps 9002.
                if(res != null && res.messageId != null && res.messageId.size() > 0) {
                    errorToSend = res.messageId.get(0).intValue();
                }

            }

            mListener.onUpdateCarRequestError(errorToSend);
        }
    }

    @Override
    public<T> void onRequestSucceed(T response) {
        super.onRequestSucceed(response);

        if(mListener != null) {
            UpdateCarRequestResponse res = (UpdateCarRequestResponse) response;
            // The listener gets the model and colour this request sent, plus the accountId from
            // the response; res is read without a null check.
            mListener.onUpdateCarRequestSucceed(mCarModel, mCarColor, res.accountId);
        }

    }
}
