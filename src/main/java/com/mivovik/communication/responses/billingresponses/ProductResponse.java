package com.mivovik.communication.responses.billingresponses;

import com.google.gson.annotations.SerializedName;

/**
 * This is the product response.
 * A single product received from the server.
 */
public class ProductResponse {

    /**
     * The product fields are filled from the JSON keys in the annotations. The "label" key goes
     * into name.
     */
    @SerializedName("productId")
    public int productId;

    @SerializedName("label")
    public String name;

    @SerializedName("duration")
    public int duration;
}
