/*
 * Works as a relay: it reads the foreground flag, starts MainActivity again with it and ends
 * itself in the same onCreate.
 */
package com.mivovik.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mivovik.core.contextwrappers.WopataAppService;

/**
 * No UI. Started by the service's notification and by the service itself when an alert needs the
 * screen. It brings the running MainActivity back to the front, passing the foreground flag on to
 * MainActivity.onNewIntent, then finishes.
 */
public class ForegroundActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The notification's intent carries no flag, which reads as false.
		boolean foreground = getIntent().getBooleanExtra(WopataAppService.FOREGROUND_KEY, false);

		// REORDER_TO_FRONT moves the existing MainActivity up without finishing the screens above
		// it, so a pending sub-screen result is not cancelled. The intent reaches onNewIntent.
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Passed on explicitly, because the new intent carries only what is put here.
		intent.putExtra(WopataAppService.FOREGROUND_KEY, foreground);
		startActivity(intent);

		// Finished right after starting MainActivity, so it does not stay on the back stack.
		finish();
	}
}
