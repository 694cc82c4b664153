/*
 * Products request callbacks: the parsed JSON array, or an error signal with no code.
 */
package com.mivovik.communication.listeners;

import org.json.JSONArray;

public interface ProductsRequestListener {

	public void onProductsRequestSucceed(JSONArray array);
	public void onProductsRequestError();

}
