package com.mivovik.communication.responses.loginresponses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to a car-model update. It has the login reply's shape, with messageId as a code list.
 */
public class UpdateCarRequestResponse {

    // The account ID we have received from the server
    @SerializedName("accountId")
    public String accountId;

    // The message we have received from the server
    @SerializedName("messageId")
    public List<Integer> messageId;

    @Override
    public String toString() {
        return "UpdateCarRequestResponse - messageId:"+messageId+", accountId:"+accountId;
    }
}
