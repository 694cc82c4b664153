package com.mivovik.communication.responses.billingresponses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This is the billing response.
 * We get back from the server the account ID & its expiration date.
 */
public class BillingRequestResponse {

	// The account ID we have received
	@SerializedName("accountId")
	public String accountId;
	
	// The expiration date
	@SerializedName("expirationDate")
	public int expirationDate;

	@SerializedName("error")
	public List<Integer> errors;
}
