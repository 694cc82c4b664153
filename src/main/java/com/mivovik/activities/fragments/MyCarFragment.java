package com.mivovik.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.communication.ServerConnection;
import com.mivovik.communication.listeners.UpdateCarRequestListener;
import com.mivovik.ui.LinearLayoutExtended;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

/**
 * Lets the user pick a car model and color, previews the side image, and sends the choice to the
 * server. Results are forwarded to the activity, which must implement UpdateCarRequestListener or
 * the casts below throw.
 */
public class MyCarFragment extends BaseFragment implements
		UpdateCarRequestListener {

	// List available car models.
	private static final String[] sModels = new String[] { "1", "2", "3", "4",
		"5", "6", "7", "8", "9", "10" };
	// List available car colors.
	private static final String[] sColors = { "Red", "Blue", "Green", "Purple",
		"Pink", "Black", "BlueMetal", "Yellow" };

	/**
	 * Must be one of sModels. An unknown model is treated as index 0 when switching.
	 */
	public static final String DEFAULT_MODEL =  "1";
	public static final String DEFAULT_COLOR = "Red";

	// Define various car states.
	public static final String CAR_SIDE = "side";
	public static final String CAR_FRONT = "front";
	public static final String CAR_REAR = "rear";

	// Various keys for saved states
	public String mSelectedModelKey = "selectedModel";
	public String mSelectedColorKey = "selectedColor";

	// Define car widgets
	private TextView mCarNameTextView;
	private ImageView mCarImageView;
	private ImageButton mPreviousCarButton;
	private ImageButton mNextCarButton;
	private Button mValidateButton;

	// Layouts holding dynamically created widgets
	private ViewGroup mPickerLayout;

	// The currently selected car model and color.
	private String mSelectedModel = DEFAULT_MODEL;
	private String mSelectedColor = DEFAULT_COLOR;

	/**
	 * Used when the fragment is recreated. The selection then comes from the saved state.
	 */
	public MyCarFragment() {
		super();
	}

	// @param carModel is the currently selected car model.
	// @param carColor is the currently selected car color.
	public MyCarFragment(String carModel, String carColor) {
		super();
		mSelectedModel = carModel;
		mSelectedColor = carColor;
	}

	/**
	 * Generate a drawable resource identifier from car model, color and view type
	 * 
	 * @param context
	 *            App context used to get sibling resources
	 * @param model
	 *            Car model
	 * @param color
	 *            Car color
	 * @param type
	 *            Car view type (side, front, rear)
	 * 
	 * @return car resource identifier
	 */
	public static int getCarImage(Context context, String model, String color, String type) {
		// Generate string
		String entry = "car_" + model + toSnakeCase(color) + "_" + type;

		// getIdentifier returns 0 when no drawable matches. For example, model "3", color
		// "BlueMetal" and type "side" give "car_3_blue_metal_side".
		return context.getResources().getIdentifier(entry, "drawable",
				context.getPackageName());
	}

	/**
	 * carData holds model and color together, e.g. "3BlueMetal" with "side" gives
	 * "car_3_blue_metal_side".
	 */
	public static int getCarImage(Context context, String carData, String type) {
		// Generate string
		String entry = "car_" + toSnakeCase(carData) + "_" + type;

		return context.getResources().getIdentifier(entry, "drawable",
				context.getPackageName());
	}

	/**
	 * Transform camel case string (BlueMetal) to snake case string (_blue_metal):
	 * each uppercase character becomes "_" followed by its lowercase form.
	 * If string has no uppercase characters, it is left as is.
	 * 
	 * @param s
	 *            String to transform
	 * @return String in snake case
	 */
	public static String toSnakeCase(String s) {
		// Examples: "Red" gives "_red", "3" gives "3", and "" gives "". A null argument throws at
		// s.length().
		String snakeCasedString = "";

		int k = s.length();
		for (int i = 0; i < k; i++) {

			String next = s.substring(i, i + 1);
			// Only ASCII A–Z count as uppercase. Accented capitals are copied unchanged.
			if (next.matches("^[A-Z]")) {
				snakeCasedString += "_" + next.toLowerCase();
			} else {
				snakeCasedString += next;
			}
		}
		return snakeCasedString;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after inflateView, so the views exist here. Without saved state, inflateView has
		// already drawn the defaults.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(mSelectedModelKey)) {
				mSelectedModel = savedInstanceState.getString(mSelectedModelKey);
			}
			if (savedInstanceState.containsKey(mSelectedColorKey)) {
				mSelectedColor = savedInstanceState.getString(mSelectedColorKey);
			}
			
			// Update UI!
			updateCar();	
			updatePickers();
		}
	}

	/*
	 * Activity lifecycle.
	 */

	@Override
	public void onSaveInstanceState(Bundle outState) {

		if (outState == null) {
			outState = new Bundle();
		}

		// Retrieve current model, color
		outState.putString(mSelectedModelKey, mSelectedModel);
		outState.putString(mSelectedColorKey, mSelectedColor);

		// Continue to store other values
		super.onSaveInstanceState(outState);
	}

	// ---- Car picker
	// Color selection event handler
	private View.OnClickListener mPickerClickListener = new View.OnClickListener() {
		// The tag is the PickerTag set in generatePicker. Highlights are updated before the car is
		// redrawn.
		public void onClick(View view) {
			// Decode color from TAG
			changeSelectedColor(((PickerTag) view.getTag()).getColor());

			// Update UI
			updatePickers();
			updateCar();
		}
	};

	// Method that handles car model change
	// @param isClockwise specifies the direction when switching the model.
	public void changeSelectedModel(boolean isClockwise) {

		// Iterate through available models to find the index of the currently
		// selected car model.
		int currentSelectedModelIndex = 0;
		// If the model is not found, the index stays 0, so next gives "2" and previous gives "10".
		for (int i = 0, k = sModels.length; i < k; ++i) {
			if (mSelectedModel.equals(sModels[i])) {
				currentSelectedModelIndex = i;
				break;
			}
		}

		// Find the index of the next model to be selected.
		int nextModelIndex = 0;
		if (!isClockwise) {
			nextModelIndex = currentSelectedModelIndex - 1;
			// Checked explicitly because -1 % 10 is -1 in Java. Going back from "1" wraps to "10",
			// and forward from "10" wraps to "1".
			if (nextModelIndex < 0) {
				nextModelIndex = sModels.length - 1;
			}
		} else {
			nextModelIndex = (currentSelectedModelIndex + 1) % sModels.length;
		}

		// Update the current car to be displayed
		mSelectedModel = sModels[nextModelIndex];
	}

	// Method that handles car color change
	// @param newColor specifies the next car color to be displayed.
	public void changeSelectedColor(String newColor) {
		mSelectedColor = newColor;
	}

	// Car next/prev model event handler
	private View.OnClickListener mModelSwitchClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// The next button moves forward. Any other view, i.e. previous, moves back.
			changeSelectedModel(view == mNextCarButton);
			updateCar();
		}
	};
	// Validate selection
	private View.OnClickListener mValidateClickListener = new View.OnClickListener() {
		public void onClick(View view) {

			// update car data to server
			Context ctx = view.getContext().getApplicationContext();
			ServerConnection serverConnection = ServerConnection.getInstance(ctx);
			serverConnection.startUpdateCar(MyCarFragment.this, mSelectedModel,
					mSelectedColor);

			// Prevent user to click while request is unfinished
			mValidateButton.setEnabled(false);
		}
	};

	@Override
	public void onUpdateCarRequestError(int messageId) {
		// The user may validate again.
		if (mValidateButton != null) {
			mValidateButton.setEnabled(true);
		}
		// Errors reach the activity only while resumed.
		if (getActivity() != null && isResumed()) {
			// Notify activity
			((UpdateCarRequestListener) getActivity())
					.onUpdateCarRequestError(messageId);
		}

	}

	@Override
	public void onUpdateCarRequestSucceed(String carModel, String carColor,
			String accountId) {
		// Preferences are saved whenever an activity is attached, even after a pause. Only the
		// activity notification needs the resumed state.
		if (getActivity() != null) {
			// Save values in our shared preferences
			PersistentDataUtils.setCarModel(getActivity(), carModel);
			PersistentDataUtils.setCarColor(getActivity(), carColor);

			if (isResumed()) {

				// Notify activity
				((UpdateCarRequestListener) getActivity())
					.onUpdateCarRequestSucceed(carModel, carColor, accountId);
			}
		}
	}

	/**
	 * Needs an attached activity and inflated views. The name resource key is, for example,
	 * "UpdateCarCarName3" for model "3".
	 */
	private void updateCar() {
		// Set the car image
		int carImageResId = getCarImage(getActivity().getApplicationContext(),
				mSelectedModel, mSelectedColor, CAR_SIDE);
		mCarImageView.setImageResource(carImageResId);

		// Set car name
		int carNameResId = getResources().getIdentifier(
				"UpdateCarCarName" + mSelectedModel, "string",
				getActivity().getPackageName());
		mCarNameTextView.setText(carNameResId);
	}

	// Update the pickers
	private void updatePickers() {

		// Loop through pickers
		for (int i = 0, k = mPickerLayout.getChildCount(); i < k; ++i) {
			// Every child of the picker layout must be an ImageButton tagged with a PickerTag, or
			// these casts throw.
			ImageButton picker = (ImageButton) mPickerLayout.getChildAt(i);
			PickerTag p = (PickerTag) picker.getTag();
			// Get the current state
			boolean picked = mSelectedColor.equals(p.getColor());

			// Change the background for the button
			if (picked && !p.getHighlight()) {
				// The background changes only when the highlight flips, and the tag records the
				// state actually drawn.
				picker.setBackgroundResource(R.drawable.mycar_dots_highlight);
			} else if (!picked && p.getHighlight()) {
				picker.setBackgroundResource(R.drawable.mycar_dots_stroke);
			}

			// Set the state on the tag
			p.setHighlight(picked);
		}
	}

	/**
	 * Create a picker (circle with given color).
	 * An onclick listener must be added (it depends on the parent).
	 */
	private ImageButton generatePicker(Context context, String color) {
		// Generate the picker
		ImageButton picker = new ImageButton(context);

		// Set picker layout params
		int size = getResources().getDimensionPixelSize(R.dimen.my_car_picker_size);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.gravity = Gravity.CENTER;
		int margin = getResources().getDimensionPixelSize(R.dimen.my_car_picker_margin);
		params.setMargins(margin, 0, margin, 0);
		picker.setPadding(0, 0, 0, 0);

		picker.setLayoutParams(params);

		// Get color resource name
		String imageResName = "mycar_dots" + toSnakeCase(color);
		// For example, "BlueMetal" gives "mycar_dots_blue_metal". If no such drawable exists, the
		// id is 0.
		DebugUtils.log("MyCarFragment", "generatePicker(imageResId:" + imageResName + ")");
		// Get resource id
		int id = getResources().getIdentifier(imageResName, "drawable",
				context.getPackageName());
		picker.setImageResource(id);

		// Tag (used in the onclick handler)
		picker.setTag(new PickerTag(color, false));

		// Default background
		picker.setBackgroundResource(R.drawable.mycar_dots_stroke);

		return picker;
	}

	/*
	 * Views.
	 */

	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container) {
		// The locale is forced before inflation so the inflated texts use the chosen language.
		Activity activity = getActivity();
		if (activity != null) {
			// Reforce locale if we have changed it in language activity
			WikangoAndroidApp.forcePreferenceLanguage(activity.getApplicationContext());
		}

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.my_car, container, false);

		// Update title
		((TextView) rootView.findViewById(R.id.title)).setText(R.string.UpdateCarTitle);

		mCarNameTextView = ((TextView) rootView.findViewById(R.id.content));
		mCarImageView = ((ImageView) rootView.findViewById(R.id.car_img));
		mPickerLayout = ((ViewGroup) rootView.findViewById(R.id.picker_layout));

		mPreviousCarButton = (ImageButton) rootView.findViewById(R.id.previous);
		mNextCarButton = (ImageButton) rootView.findViewById(R.id.next);

		// Add events
		mPreviousCarButton.setOnClickListener(mModelSwitchClickListener);
		mNextCarButton.setOnClickListener(mModelSwitchClickListener);

		mValidateButton = (Button) rootView.findViewById(R.id.validate);
		mValidateButton.setOnClickListener(mValidateClickListener);
		mValidateButton.setEnabled(true);

		// Generate the picker buttons
		for (String color : sColors) {
			ImageButton picker = generatePicker(rootView.getContext(), color);
			picker.setOnClickListener(mPickerClickListener);

			// If pickers are added to linearlayoutextended
			if (mPickerLayout instanceof LinearLayoutExtended) {
				mPickerLayout.addView(picker,
						new LinearLayoutExtended.LayoutParams(5, 0));
			} else {
				mPickerLayout.addView(picker);
			}
		}
		// Highlights the current color and draws the current car on the new views.
		updatePickers();
		updateCar();
		return rootView;
	}

	@Override
	protected void deflateView() {

		mCarNameTextView = null;
		mCarImageView = null;
		mPickerLayout = null;

		mPreviousCarButton = null;
		mNextCarButton = null;
	}

	/*
	 * Helper class to keep track of picker states.
	 */

	private static final class PickerTag {

		// Color of the picker
		private String mColor;
		// Highlighted (as it is the car's current color) ?
		private boolean mHighlight;

		/**
		 * A picker starts unhighlighted, matching its default stroke background, so updatePickers
		 * can detect the first change.
		 */
		private PickerTag(String color, boolean highlight) {
			mColor = color;
			mHighlight = highlight;
		}

		public String getColor() {
			return mColor;
		}

		public void setHighlight(boolean highlight) {
			mHighlight = highlight;
		}

		public boolean getHighlight() {
			return mHighlight;
		}
	}
}
