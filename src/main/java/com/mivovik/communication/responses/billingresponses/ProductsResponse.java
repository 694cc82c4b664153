package com.mivovik.communication.responses.billingresponses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * This is the products response.
 * We get back all the products from the server.
 */
public class ProductsResponse {

    /**
     * Null when the reply has no "products" key.
     */
    @SerializedName("products")
    public ArrayList<ProductResponse> products;
}
