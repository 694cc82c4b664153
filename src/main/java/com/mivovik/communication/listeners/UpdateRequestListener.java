/*
 * Update callbacks: success with order and progress, status changes with an error flag and content
 * length, error codes, and ContentValues rows for inserting points or alerts and deleting alerts.
 */
package com.mivovik.communication.listeners;

import android.content.ContentValues;

public interface UpdateRequestListener {
	
	public void onUpdateSucceed(String order, int progress);
	public void onUpdateStatusChanged(int status, boolean hasError, int contentLength);
	public void onUpdateError(int responseCode);
	public void onUpdateInsertPointOrder(ContentValues values);
	public void onUpdateInsertAlertOrder(ContentValues values);
	public void onUpdateDeleteAlertOrder(ContentValues values);

}
