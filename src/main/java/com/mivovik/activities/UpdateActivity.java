/*
 * Runs one server update into the local database and shows its progress, then finishes with a
 * result code. onCreate opens a database transaction and starts the update with this screen as
 * listener. The connection's callbacks queue insert and delete orders and report progress and info
 * strings. A START status begins a handler loop that applies one order per tick. When that loop
 * stops, mOnUpdateEnd calls goToMainActivity, which saves the update time, validates and ends the
 * transaction, and sets QUIT, SUCCEEDED or FAILED.
 */
package com.mivovik.activities;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.communication.ServerConnection;
import com.mivovik.communication.listeners.UpdateRequestListener;
import com.mivovik.communication.requests.UpdateRequest;
import com.mivovik.core.contextwrappers.WopataBaseActivity;
import com.mivovik.ui.CustomMenu;
import com.mivovik.ui.CustomMenuItem;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Screen that runs one database update and shows its progress. Orders from the server connection
 * are queued, then applied one at a time inside a single transaction opened in onCreate. The
 * transaction is validated only if no order failed, the reply did not fail and nothing cancelled.
 */
public class UpdateActivity extends WopataBaseActivity implements UpdateRequestListener, CustomMenu.OnMenuItemSelectedListener
{
	private final String				LOG_NAME			= UpdateActivity.class
																	.getName();

	/**
	 * Status values that onUpdateStatusChanged compares with the status it receives.
	 */
	private final int					UPDATE_END			= -1;

	private final int					UPDATE_START				= 1;

	private final int					UPDATE_PROGRESS_DELAY		= 2000;

	/**
	 * Result codes passed to setResult by goToMainActivity; FAILED is also set when any exception
	 * escapes it.
	 */
	public static final int				SUCCEEDED			= -1;

	public static final int				FAILED				= 0;

	public static final int				QUIT					= -2;

	/**
	 * Prefixes that parseOrder looks for in info strings; the value read is the text after the
	 * prefix's length, so the key must start the string.
	 */
	public final static String			ERROR_INFO_KEY		= "error:";

	public final static String			SUMMARY_INFO_KEY		= "summary:";

	public final static String			UPDATE_INFO_KEY		= "update:";

	public final static String			LAST_UPDATE_DATE_INFO_KEY		= "lastUpdateDate:";

	public final static String			COUNTRY_CODE_INFO_KEY			= "country:";

	private CustomMenu					mMenu;

	private final int					MENU_CANCEL 			= 1;
	private final int					MENU_QUIT   			= 2;
	
	/**
	 * Set by an END status; after it the order loop keeps running only while orders remain queued.
	 */
	private boolean						mUpdateEnded				= false;

	private boolean						mCancelUpdate			= false;
	
	/**
	 * Starts true and can only be set to false by failed orders, errors and cancels; it gates the
	 * timestamp save, the commit and the SUCCEEDED result.
	 */
	private volatile boolean			mSuccess				= true;

	private boolean						mForExit				= false;
	
	/**
	 * Zero means no date came from the server, and goToMainActivity then stores the current time
	 * in seconds.
	 */
	private long						mLastUpdateDate;

	private String						mCountryCode;
	
	/**
	 * Absolute progress from onUpdateSucceed, scaled against mMaxProgressValue for the percentage.
	 */
	private int							mProgressValue = 0;
	
	/**
	 * Taken from the first START's content length; while it stays zero or less, onUpdateError has
	 * to end the screen itself.
	 */
	private int							mMaxProgressValue = 0;
	
	private boolean						mSummary = false;
	
	private ProgressBar					mProgress;
	
	// Pending orders, each stored as { action, type, content }
	private LinkedList<Object[]>		mOrderList			= null;

	/**
	 * Shared by all three runnables; goToMainActivity sets it to null so none of them posts itself
	 * again.
	 */
	private Handler						mHandler				= new Handler();

	private TextView						mProgressText		= null;

	private Runnable	mUpdateProgressBarRunnable				= new Runnable()
																{
																	@Override
																	public void run()
																	{
																		int progress = 0;
																		if (mMaxProgressValue > 0) {
																			// Integer percentage, e.g. 150 of 600 gives
																			// 15000/600 = 25; with no known total it stays at 0.
																			progress = ((mProgressValue*100)/mMaxProgressValue);
																		}

																		mProgress.setProgress(progress);  	
																		mProgressText.setText(String.format("%d %%", progress));

																		// Redraws every 2 seconds until the update ends, is
																		// cancelled or quit.
																		if( mHandler != null && !mUpdateEnded && !mCancelUpdate && !mForExit )
																		{
																			mHandler.postDelayed(this, UPDATE_PROGRESS_DELAY );
																		}
																	}
																};

	private Runnable	mOnUpdateEnd							= new Runnable()
																{
																	@Override
																	public void run()
																	{
																		// Passing !mSuccess marks a failed run as ended by
																		// error before leaving the screen.
																		onUpdateStatusChanged(UPDATE_END, !mSuccess, -1);
																		goToMainActivity();
																	}

																};

	private Runnable	mUpdateOrderRunnable					= new Runnable()
																{
																	@Override
																	public void run()
																	{
																		try
																		{
																			// Waits while the database is computing; otherwise
																			// takes at most one order from the head of the queue
																			// per tick.
																			if( !WikangoAndroidApp.sDatabase.isComputing() && (mOrderList != null) && (mOrderList.size() > 0) )
																			{
																				Object order[] = mOrderList.getFirst();
																				mOrderList.removeFirst();
																				
																				if( null != order )
																				{
																					UpdateRequest.Action action = (UpdateRequest.Action) order[0];
																					UpdateRequest.Type type = (UpdateRequest.Type) order[1];
																					ContentValues content = (ContentValues) order[2];

																					switch( action )
																					{																						
																						// UPDATE goes through the same insert path as
																						// INSERT. Types other than ALERT and POINT leave
																						// mSuccess untouched. An order's outcome is read before
																						// mSuccess, so it keeps a failure the reply reported
																						// meanwhile from the parsing thread.
																						case INSERT:
																						case UPDATE:
																							if( type == UpdateRequest.Type.ALERT )
																							{
																								mSuccess = WikangoAndroidApp.sDatabase.insertWithContent("alerts", content) && mSuccess;
																							}
																							else if( type == UpdateRequest.Type.POINT )
																							{
																								mSuccess = WikangoAndroidApp.sDatabase.insertWithContent("points", content) && mSuccess;
																							}
																							break;
																							
																						case DELETE:
																							mSuccess = WikangoAndroidApp.sDatabase.deleteAlertWithContent(content) && mSuccess;
																							break;
																					}
																				}
																			}

																			// Ticks again after 10 ms while nothing failed or
																			// cancelled and either the reply is still arriving
																			// or orders remain; e.g. a reply that ends with 3
																			// orders queued gets 3 more ticks, and the next tick
																			// ends the screen.
																			if( mHandler != null && mSuccess && !mCancelUpdate && (!mUpdateEnded || ( (mUpdateEnded) && (mOrderList != null) && (mOrderList.size() > 0) ))  && ( WikangoAndroidApp.sDatabase != null) && WikangoAndroidApp.sDatabase.isOpen()  )
																			{
																				mHandler.postDelayed(this, 10);
																			}
																			else
																			{
																				if (mHandler != null) {
																					mHandler.post(mOnUpdateEnd);																
																				}
																			}
																		}
																		catch (NoSuchElementException e)
																		{																		
																			DebugUtils.log(LOG_NAME, "NoSuchElementException : "+e.getMessage());
																																				
																			// The handler may already be null after
																			// goToMainActivity; a fresh one is made so the end
																			// still runs.
																			if (mHandler == null) {
																				mHandler = new Handler();	
																			}
																			mHandler.post(mOnUpdateEnd);
																		}
																	}

																};
																
	private void goToMainActivity()
	{
		try
		{
			// Stops the server-side update first, then forces the bar to 100% for its last redraw.
			ServerConnection.getInstance(this).cancelUpdate();
			mProgressValue = mMaxProgressValue;
			if( mHandler != null )
				mHandler.post(mUpdateProgressBarRunnable);

			if( ( mSuccess ) && (!mCancelUpdate) )
			{
				long time = ( mLastUpdateDate != 0 ) ? mLastUpdateDate : (System.currentTimeMillis() / 1000);
				PersistentDataUtils.setLastUpdateTimeStamp(getApplicationContext(), time, mCountryCode);
				DebugUtils.log(LOG_NAME, "last Update "+mCountryCode + "  : "+time);
			}
			// From here no runnable reposts itself.
			mHandler = null;
			
			if( ( WikangoAndroidApp.sDatabase != null) && WikangoAndroidApp.sDatabase.isOpen())
			{
				if ((mSuccess)&&(!mCancelUpdate))
					WikangoAndroidApp.sDatabase.validateTransaction();	
				// The transaction is always ended when the database is open; only a successful,
				// uncancelled run validates it first, so otherwise the orders are not kept.
				WikangoAndroidApp.sDatabase.endTransaction();
			}
			
			int res;
			if ( mForExit )
			{
				res = QUIT;
			}
			else
			{
				res = SUCCEEDED;
				if( !mSuccess )
				{
					res = FAILED;
				}
			}
			setResult(res);
		}
		catch( Exception e )
		{
			setResult(FAILED);
		}
		finally
		{
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update);

		setUpdateViews();

		// The views are set first because the progress runnable writes to them. The database is
		// opened before beginTransaction, and the update starts last, once the queue and
		// transaction are ready for its callbacks.
		mCancelUpdate = false;
		mCountryCode = PersistentDataUtils.getCurrentCountryCode(getApplicationContext());
		mOrderList = new LinkedList<Object[]>();
		if (mHandler == null) {
			mHandler = new Handler();
		}
		mHandler.post(mUpdateProgressBarRunnable);
		
		if(!WikangoAndroidApp.sDatabase.isOpen())
			WikangoAndroidApp.sDatabase.openDb();

		WikangoAndroidApp.sDatabase.beginTransaction();
		
		
		ServerConnection.getInstance(this).startUpdate(this);
	
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	}
	
	private void setUpdateViews()
	{
		initMenus();
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.UpdateTitle);
		
		TextView content = (TextView) findViewById(R.id.content);
		content.setText(R.string.UpdateInfo);

		mProgress = (ProgressBar) findViewById(R.id.progress);
		mProgressText = (TextView)findViewById(R.id.percent);
		 
		 mProgress.setProgress(0);  	
		 mProgressText.setText("0 %");
		
	}
	
	
	private void initMenus()
	{
		mMenu = new CustomMenu(this, this, getLayoutInflater());
		
		// Menu items are created once; items are set only while the menu is hidden, and errors
		// while setting them are ignored.
		mMenu.setHideOnSelect(true);
		mMenu.setItemsPerLineInPortraitOrientation(4);
		mMenu.setItemsPerLineInLandscapeOrientation(8);
		
		loadMenuItems();
	}
	
	
	private void loadMenuItems()
	{
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

		// Cancel update
		CustomMenuItem cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.AppMenuCancelUpdate));
		cmi.setImageResourceId(R.drawable.ctxt_details_selector);
		// These ids are matched in MenuItemSelectedEvent.
		cmi.setId(MENU_CANCEL);
		menuItems.add(cmi);

		// Quit
		cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.AppMenuQuit));
		cmi.setImageResourceId(R.drawable.ctxt_quit_selector);
		cmi.setId(MENU_QUIT);
		menuItems.add(cmi);



		if( !mMenu.isShowing() )
		{
			try
			{
				mMenu.setMenuItems(menuItems);
			}
			catch( Exception e )
			{

			}
		}
	}
	
	
	private void doMenu()
	{
		// Menu key toggles the menu over the content view.
		if( mMenu.isShowing() )
		{
			mMenu.hide();
		}
		else
		{
			mMenu.show(getWindow().getDecorView().findViewById(android.R.id.content));
		}
	}

	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection)
	{
		int id = selection.getId();

		switch(id)
		{
			case MENU_CANCEL:
				mCancelUpdate = true;
				mSuccess = false;
				// If the reply already ended, the screen is left at once; otherwise the END status
				// lets the running order loop see the cancel and post the end.
				if (mUpdateEnded)
					goToMainActivity();
				else
					onUpdateStatusChanged(UPDATE_END, false, -1);

				break;
			case MENU_QUIT:
				mCancelUpdate = true;
				// Same as cancel, but goToMainActivity then returns QUIT instead of FAILED.
				mForExit = true;
				mSuccess = false;
				if (mUpdateEnded)
					goToMainActivity();
				else
					onUpdateStatusChanged(UPDATE_END, false, -1);
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean processed = false;

		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			// Back cancels as the menu's cancel does: the data is not validated and FAILED is
			// returned.
			mCancelUpdate = true;
			mSuccess = false;
			onUpdateStatusChanged(UPDATE_END, false, -1);
			processed = true;

		}
		else if( event.getKeyCode() == KeyEvent.KEYCODE_MENU )
		{
			doMenu();
			processed = true;

		}
		else if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
		{
			// do nothing here !!!
			processed = true;
		}
		else
		{
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean processed = false;

		// Volume keys are swallowed on both down and up.
		if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
		{
			processed = true;
		}
		else
		{
			processed = super.onKeyUp(keyCode, event);
		}

		return processed;
	}


	private void parseOrder(String order) 
	{
		// Error keys are tested first; e.g. "error:20" calls onUpdateError(20), which lets the
		// update go on. Strings with no known key are ignored.
		if (order.contains(ERROR_INFO_KEY)) {
			onUpdateError(Integer.parseInt(order.substring(ERROR_INFO_KEY.length())));
		}
		else {
			if (order.contains(SUMMARY_INFO_KEY)) {
				checkSummary(order.substring(SUMMARY_INFO_KEY.length()));
			}
			else if (order.contains(LAST_UPDATE_DATE_INFO_KEY)) {
				setLastUpdateDate(Long.parseLong(order.substring(LAST_UPDATE_DATE_INFO_KEY.length())));
			}
			else if (order.contains(COUNTRY_CODE_INFO_KEY)) {
				setCountryCode(order.substring(COUNTRY_CODE_INFO_KEY.length()));
			}
		}
	}

	private void checkSummary(String summaryBool) 
	{
		// True only for "true" in any case; any other text gives false.
		mSummary = summaryBool.equalsIgnoreCase("true");
	}


	private void setLastUpdateDate(long lastDate) 
	{
		mLastUpdateDate = lastDate;		
	}

	private void setCountryCode(String code) 
	{
		mCountryCode = code;		
	}

	
	@Override
	public void onUpdateError(int errorCode)
	{
		// Codes 0 and 20 let the update go on. Any other code ends it as a failure. A network
		// error (9001) comes before any start, so no order loop runs to end the screen: end it here.
		if( (errorCode != 0) && (errorCode != 20) )
		{
			onUpdateStatusChanged(UPDATE_END, true, -1);
			if( (mMaxProgressValue <= 0) && (mHandler != null) )
				mHandler.post(mOnUpdateEnd);
		}
	}
	
	
	@Override
	public void onUpdateInsertAlertOrder(ContentValues content)
	{
		// Orders are appended and applied first in, first out by the order loop; a delete is
		// always applied to alerts.
		mOrderList.add(new Object[] {UpdateRequest.Action.INSERT, UpdateRequest.Type.ALERT, content});
	}
	
	@Override
	public void onUpdateInsertPointOrder(ContentValues content)
	{
		mOrderList.add(new Object[] {UpdateRequest.Action.INSERT, UpdateRequest.Type.POINT, content});
	}
	
	@Override
	public void onUpdateDeleteAlertOrder(ContentValues content)
	{
		mOrderList.add(new Object[] {UpdateRequest.Action.DELETE, UpdateRequest.Type.ALERT, content});
	}
	
	@Override
	public void onUpdateStatusChanged(int status, boolean fromError, int contentLength)
	{
		if( status == UPDATE_START )
		{
			// Only the first START sets the total, so later STARTs do not reset the percentage
			// scale.
			if (mMaxProgressValue <= 0) {
				mMaxProgressValue = contentLength;
			}
			mUpdateEnded = false;
			// Each START posts the order loop on the handler.
			mHandler.post(mUpdateOrderRunnable);
		}
		else if( status == UPDATE_END )
		{
			// An end from an error (an error code or a broken reply) fails the update: nothing is
			// committed.
			if( fromError )
				mSuccess = false;
			mUpdateEnded = true;
		}
	}

	@Override
	public void onUpdateSucceed(String order, int progress)
	{
		// Progress is stored before parsing, so the next redraw uses it even if the string holds
		// only info.
		mProgressValue = progress;
		parseOrder(order);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
}
