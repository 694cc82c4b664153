package com.mivovik.communication.responses.loginresponses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Login reply. messageId is a list of codes and stays null when the server omits it.
 */
public class LoginRequestResponse {

    // The account ID we have received from the server
    @SerializedName("accountId")
    public String accountId;

    // The message we have received from the server
    @SerializedName("messageId")
    public List<Integer> messageId;

    @Override
    public String toString() {
        return "LoginRequestResponse - accountId:"+accountId+", messageId:"+messageId;
    }
}
