/*
 * Presents a settings list whose rows toggle two stored flags, open one link in a browser, or swap
 * this same activity into sub-screens for night mode, language, speed unit or a help text. Four
 * boolean flags record which sub-screen is showing. The back key, onSaveInstanceState and
 * returnToMiscMenu read or reset these flags, and onRestoreInstanceState rebuilds the matching
 * screen. A timer started in onResume and cancelled in onStop ticks every second. It finishes the
 * activity with a timeout result once 15 seconds pass with no key press or touch; onKeyDown and
 * onUserInteraction reset that clock.
 */
package com.mivovik.activities.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.adapters.RadioCustomAdapter;
import com.mivovik.activities.adapters.SometimesCheckableCustomAdapter;
import com.mivovik.core.contextwrappers.WopataBaseActivity;
import com.mivovik.models.SettingsRow;
import com.mivovik.models.Speed;
import com.mivovik.utils.PersistentDataUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MiscMenuActivity extends WopataBaseActivity
{
	/**
	 * Time of the last key press or touch, from which the timer task measures inactivity; it is
	 * written on the UI thread and read on the Timer thread.
	 */
	private long mStartTime; //menu state management
	private Timer mTimer; //menu state management
	private TimerTask mTimerTask; //menu state management
	/**
	 * 15000 ms of inactivity before the activity closes itself.
	 */
	private final long mTimeout = 1000 * 15; //menu state management
	/**
	 * Bundle key under which the name of the showing screen is saved.
	 */
	private static String STATE = "State"; //menu state management
	
	/**
	 * At most one of these flags is true at a time, because each show method runs only from the
	 * main list or a fresh restore; all false means the main list is showing.
	 */
	private boolean settingsTextDisplayed = false;
	private boolean settingsLanguageDisplayed = false;	
	private boolean settingsSpeedUnitDisplayed = false;	
	private boolean settingsNightModeDisplayed = false;	
	
	/**
	 * Names of the screens; the constant's name string is what is stored in the Bundle.
	 */
	private enum State {
		Default,
		Text,
		Language,
		SpeedUnit,
		NightMode
	}
	
    /**
     * Stops the inactivity timer so no tick can finish the activity while it is not visible;
     * onResume schedules a new one.
     */
    public void onStop() {
        super.onStop();
        
        if( mTimerTask != null) {
        	mTimerTask.cancel();
        	mTimerTask = null;
        }
        
        if( mTimer != null) {
        	mTimer.cancel();
        	mTimer.purge();
        	mTimer = null;
        }	
    }
	
	/**
	 * Restarts the inactivity clock and schedules the check with no initial delay and a one-second
	 * period, so a timeout is noticed at most about a second after the 15 seconds run out.
	 */
	public void onResume() {
		WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
		
		super.onResume();
		
		mStartTime = System.currentTimeMillis();
		// A pause without a stop leaves the previous timer running, so it is cancelled here.
		if( mTimer != null) mTimer.cancel();
		mTimer = new Timer();
		mTimerTask = new InactivityTimerTask();
		mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000 );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		// The stored language is applied before the layout is inflated so its strings resolve in
		// that language, then the main list is built.
		WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_menu);
		setView();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Menu configuration
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Since at most one flag is true, the test order only finds that single flag; Default is
		// saved when none is set.
		if (settingsTextDisplayed) {
			outState.putString(STATE, State.Text.toString());
		} else if (settingsLanguageDisplayed) {
			outState.putString(STATE, State.Language.toString());
		} else if (settingsSpeedUnitDisplayed) {
			outState.putString(STATE, State.SpeedUnit.toString());
		} else if (settingsNightModeDisplayed) {
			outState.putString(STATE, State.NightMode.toString());
		} else {
			outState.putString(STATE, State.Default.toString());
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
		super.onRestoreInstanceState(savedInstanceState);

		// A missing key leaves the list that onCreate already built. A saved name must match a
		// State constant, because State.valueOf throws on anything else.
		String st = savedInstanceState.getString(STATE);
		if(st != null) {
			State state = State.valueOf(st);
			// Only the state name is saved, so the text screen is rebuilt with the one help title
			// and text that the list opens it with.
			if (state == State.Text) {
				showTextView(getResources().getString(R.string.miscDataSettingsLiveHelpLabel), getResources().getString(R.string.miscHelpLiveText));
			} else if (state == State.Language) {
				showLanguageView();			
			} else if (state == State.SpeedUnit) {
				showSpeedUnitView();
			} else if (state == State.NightMode) {
				showNightModeView();
			} else { 
				// Default
				setView();
			}
		}
	}
	
	/**
	 * Any key press counts as activity and resets the inactivity clock before the key is handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		
		mStartTime = System.currentTimeMillis();
		
		boolean ret = false; 
	    switch(keyCode) {
	    	case KeyEvent.KEYCODE_BACK:
				// Back from a sub-screen returns to the misc list and consumes the key; back from
				// the list sets RESULT_OK and finishes, then still passes the key to the
				// superclass.
				if (settingsTextDisplayed || settingsLanguageDisplayed || settingsSpeedUnitDisplayed || settingsNightModeDisplayed) {
					returnToMiscMenu();
					ret = true;
				} else {
					goToMainMenuActivity(false);
					ret = super.onKeyDown(keyCode, event);
				}
	        	break;
	        // Volume keys are consumed here and in onKeyUp, so they have no effect on this screen.
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        	ret = true;
	        	break;
	        default:
		        ret = super.onKeyDown(keyCode, event);
		        break;
	    }

	    return ret;
	}
	
	public void onUserInteraction() {
		// called when user hit key!
		mStartTime = System.currentTimeMillis();
		super.onUserInteraction();
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {	

	    switch(keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        	return true;
	        default:
	        	return(super.onKeyUp(keyCode, event));
	    }
	}
	
	/**
	 * Clears every sub-screen flag before rebuilding the list, so a later save records Default.
	 */
	private void returnToMiscMenu() {
		settingsTextDisplayed = false;
		settingsLanguageDisplayed = false;
		settingsSpeedUnitDisplayed = false;
		settingsNightModeDisplayed = false;
		setContentView(R.layout.settings_menu);	
		setView();
	}
	
	/**
	 * Builds the main list from R.array.menu_misc; the click positions below are tied to the order
	 * of that array, so reordering it changes which action a row runs.
	 */
	private void setView() {
		
		String[] menuContentTitle = getResources().getStringArray(R.array.menu_misc);
		
		SettingsRow[] settingsRow = new SettingsRow[menuContentTitle.length];
		
		for (int cnt = 0; cnt < menuContentTitle.length; cnt++ ) {
			settingsRow[cnt] = new SettingsRow(-1,menuContentTitle[cnt]);
		}
		
        final SometimesCheckableCustomAdapter adapter = new SometimesCheckableCustomAdapter(this, settingsRow);
		// Rows 0 and 1 show the two stored flags as check marks; the other rows get no check state
		// here.
		adapter.setChecked(0, PersistentDataUtils.getUpdateActivation(this));
		adapter.setChecked(1, PersistentDataUtils.getAdvancedRoadPanelMode(this));
		
		setTitle( getResources().getString(R.string.ConfigMenuMisc) );
		
		final ListView list = (ListView)findViewById(R.id.listViewMenu);
		list.setAdapter(adapter);
		list.requestFocus();
		
		ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.settings_divider));
		list.setDivider(divider);
		list.setDividerHeight(1);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		  {
			
			// Rows 0 and 1 flip the stored value and then read it back for the check mark, so the
			// mark shows what was persisted. Rows 2 to 4 swap in a sub-screen, row 5 opens the
			// help link with ACTION_VIEW, row 6 shows the help text, and any later row does
			// nothing.
			switch (position) {
				case 0:
					if (PersistentDataUtils.getUpdateActivation(view.getContext()) == true) 
						 PersistentDataUtils.setUpdateActivation(view.getContext(),false);
					else 
						PersistentDataUtils.setUpdateActivation(view.getContext(),true);
					adapter.setChecked(0, PersistentDataUtils.getUpdateActivation(view.getContext()));
					break;
				case 1:
					if (PersistentDataUtils.getAdvancedRoadPanelMode(view.getContext()) == true) 
						 PersistentDataUtils.setAdvancedRoadPanelMode(view.getContext(),false);
					else 
						PersistentDataUtils.setAdvancedRoadPanelMode(view.getContext(),true);
					
					adapter.setChecked(1, PersistentDataUtils.getAdvancedRoadPanelMode(view.getContext()));
					break;
				case 2:
					showNightModeView();
					break;
				case 3:
					showLanguageView();
					break;	
				case 4:
					showSpeedUnitView();
					break;	
				case 5:
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.miscHelpCertifLink)));
					startActivity(browserIntent);
					break;
				case 6:
					showTextView(getResources().getString(R.string.miscDataSettingsLiveHelpLabel), getResources().getString(R.string.miscHelpLiveText));
					break;
				default:
					break;
			}
		  }
		});
	}

	
	/**
	 * The flag is set first so the back key and onSaveInstanceState treat the text screen as
	 * showing.
	 */
	private void showTextView(String title, String content){
		settingsTextDisplayed = true;
		setContentView(R.layout.settings_text);
		setTextView(title, content);
	}
	
	private void setTextView(String title, String content) {
		final TextView contentText = (TextView)findViewById(R.id.content);
		
		setTitle( title );
		contentText.setText( content );
	}
	
	private void showLanguageView(){
		settingsLanguageDisplayed = true;
		setContentView(R.layout.settings_menu);
		setLanguageView();
	}
	
	private void setLanguageView()
	{
		// Finds the position of the stored language in the values array; languageIdx stays -1 when
		// nothing matches. The entries array is shown by the same index, so both arrays must list
		// languages in the same order.
		final String currentLanguage = PersistentDataUtils.getPrefLanguage(this);
		final String[] languages = getResources().getStringArray(R.array.language_values_pref);
		int languageIdx = -1;
		for (int i = 0; i < languages.length; ++i) {
			final String value = languages[i];
			if (value.equals(currentLanguage)) {
				languageIdx = i;
				break;
			}
		}
		final String[] menuContent = getResources().getStringArray(R.array.language_entries_pref);

		final RadioCustomAdapter adapter = new RadioCustomAdapter(this, menuContent, languageIdx);
		
		setTitle( getResources().getString(R.string.miscCountryLanguageButton) );
		
		final ListView list = (ListView)findViewById(R.id.listViewMenu);
		list.setAdapter(adapter);
		list.requestFocus();
		
		ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.settings_divider));
		list.setDivider(divider);
		list.setDividerHeight(1);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		  {
			// The preference is only written and the language reapplied when the chosen row
			// differs from the stored value; the radio selection moves either way.
			final String prefLanguage = PersistentDataUtils.getPrefLanguage(view.getContext());
			final String actualLanguage = view.getResources().getStringArray(R.array.language_values_pref)[position];
			if (!prefLanguage.equals(actualLanguage)) {
				PersistentDataUtils.setPrefLanguage(view.getContext(), actualLanguage);
				WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
			}
			adapter.setSelected(position);
		  }
		});
	}
	
	private void showNightModeView(){
		settingsNightModeDisplayed = true;
		setContentView(R.layout.settings_menu);
		setNightModeView();
	}
	
	private void showSpeedUnitView(){
		settingsSpeedUnitDisplayed = true;
		setContentView(R.layout.settings_menu);
		setSpeedUnitView();
	}
	
	private void setNightModeView() 
	{
		final String[] menuContent = getResources().getStringArray(R.array.night_mode_entries_pref);
		// Stored mode 2 selects row 0, mode 1 selects row 1, and any other value selects row 2;
		// the click handler writes the reverse mapping, with row 2 stored as 0.
		int mode = PersistentDataUtils.getNightMode(this);
		int pos = 2;
		if (mode == 2) {
			pos = 0;
		} else if (mode == 1) {
			pos = 1;
		}

		final RadioCustomAdapter adapter = new RadioCustomAdapter(this, menuContent, pos);
		setTitle( getResources().getString(R.string.nightModeTitle) );
		
		final ListView list = (ListView)findViewById(R.id.listViewMenu);
		list.setAdapter(adapter);
		list.requestFocus();
		
		ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.settings_divider));
		list.setDivider(divider);
		list.setDividerHeight(1);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		  {
			int ord = 0;
			if (position == 0) {
				ord = 2;
			} else if (position == 1) {
				ord = 1;
			}
			PersistentDataUtils.setNightMode(view.getContext(), ord);
			adapter.setSelected(position);
		  }
		});
	}
	
	private void setSpeedUnitView() 
	{
		final String[] menuContent = getResources().getStringArray(R.array.speedunit_entries_pref);
		// Copies every entry except the one at MS's ordinal, so the shown list is one shorter; the
		// array must hold an entry at that ordinal, or the copy overruns realMenuContent.
		final String[] realMenuContent = new String[menuContent.length - 1];
		int j = 0;
		for (int i = 0; i < menuContent.length; ++i) {
			if (i != Speed.Unit.MS.ordinal()) {
				realMenuContent[j++] = menuContent[i];
			}
		}

		// Maps the stored unit to its row by moving units at or after MS up one row, so the unit
		// right after MS shows at MS's own index; a stored MS also lands one row earlier.
		int pos = PersistentDataUtils.getSpeedUnit(this).ordinal();
		if (pos >= Speed.Unit.MS.ordinal()) {
			--pos;
		}

		final RadioCustomAdapter adapter = new RadioCustomAdapter(this, realMenuContent, pos);
		setTitle( getResources().getString(R.string.miscCountryUnitsButton) );
		
		final ListView list = (ListView)findViewById(R.id.listViewMenu);
		list.setAdapter(adapter);
		list.requestFocus();
		
		ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.settings_divider));
		list.setDivider(divider);
		list.setDividerHeight(1);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		  {
			// Reverses the row mapping above: rows at or after MS's ordinal add one to skip MS, so
			// a click never stores MS.
			int ord = position;
			if (position >= Speed.Unit.MS.ordinal()) {
				++ord;
			}
			PersistentDataUtils.setSpeedUnit(view.getContext(), Speed.Unit.valueOf(ord));
			adapter.setSelected(position);
		  }
		});
	}

	/**
	 * Runs on the Timer thread, not the UI thread. Once the timeout condition holds it stays true,
	 * so every later tick calls goToMainMenuActivity again until onStop cancels the timer.
	 */
	private class InactivityTimerTask extends TimerTask 
	{
		@Override
		public void run() 
		{
			long currentTime = System.currentTimeMillis();
			if( currentTime >= mStartTime + mTimeout ) 
				goToMainMenuActivity( true );
		}
	}
	
	/**
	 * Shared exit path that sets RESULT_OK for the back key and MainMenuActivity.RESULT_TIMEOUT
	 * for the timer, so the caller can tell the two closes apart.
	 */
	private void goToMainMenuActivity( boolean forTimeOut ) 
	{
		if(forTimeOut)
			setResult(MainMenuActivity.RESULT_TIMEOUT); // closed after user inactivity
		else
			setResult(Activity.RESULT_OK);
		finish();
	}
}
