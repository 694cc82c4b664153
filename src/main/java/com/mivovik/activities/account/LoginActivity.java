/*
 * Runs the sign-in and sign-up screens as a small state machine keyed by mCurrentStep: each show
 * method records its step and inflates its layout only while the activity is not stopped, and
 * onResume redraws whatever step was last recorded. Login and registration input goes to the
 * ServerConnection singleton with this activity as listener, and the results come back through the
 * on…Request… callbacks, which map numeric server codes onto error screens. mEmail and mPseudo
 * carry typed values between rebuilt views. When started with FOR_RESULT_DATA set, the activity
 * returns CANCELED, LOGGED or QUIT to its caller instead of starting MainActivity or shutting the
 * app down.
 */
package com.mivovik.activities.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.MainActivity;
import com.mivovik.activities.MyCarActivity;
import com.mivovik.communication.ServerConnection;
import com.mivovik.communication.listeners.LoginRequestListener;
import com.mivovik.communication.listeners.RegisterRequestListener;
import com.mivovik.core.contextwrappers.WopataBaseActivity;
import com.mivovik.core.managers.ManagerHandler;
import com.mivovik.managers.SoundManager;
import com.mivovik.ui.CustomMenu;
import com.mivovik.ui.CustomMenuItem;
import com.mivovik.utils.PersistentDataUtils;

import java.util.ArrayList;

/**
 * Acts as the listener for both server requests and for its own menu, so every callback lands back
 * in this activity's step logic.
 */
public class LoginActivity extends WopataBaseActivity implements LoginRequestListener, RegisterRequestListener, CustomMenu.OnMenuItemSelectedListener {

    /**
     * Built once in onCreate, opened and closed by the hardware MENU key, and holds a single quit
     * item.
     */
    private CustomMenu mMenu;

    private final int MENU_QUIT = 1;

    /**
     * Private step values 1, 3 and 4 plus the public STEP_CREATE_ACCOUNT (2) are the possible
     * mCurrentStep states; they must stay distinct because the onResume and onKeyDown switches
     * branch on them.
     */
    private final int STEP_LOGIN = 1;

    private final int STEP_ERROR_CREATE_ACCOUNT = 3;

    private final int STEP_ERROR_LOGIN = 4;

    /**
     * Internal ids passed to showErrorCreateAccountView, not server codes; each groups the server
     * codes in its name, as onRegisterRequestError shows.
     */
    private final int ERROR_14 = 1;

    private final int ERROR_1_2 = 2;

    private final int ERROR_4_5_7_8_9_10_11 = 3;

    private final int ERROR_3 = 4;

    private final int ERROR_13 = 5;
    
    /**
     * Value 6 matches no case in showErrorCreateAccountView, and it is also fed to
     * onLoginRequestError, where 6 is not in the credential list, so both paths fall to their
     * default branch.
     */
    private final int ERROR_99 = 6;

    /**
     * Set by every show method even while stopped, so onResume can rebuild the right screen later.
     */
    private int mCurrentStep = STEP_LOGIN;

    /**
     * Boolean extra; when true the activity reports result codes to its caller rather than
     * navigating onward or closing the app.
     */
    public static final String FOR_RESULT_DATA = "isForResultData";

    private Handler mHandler = new Handler();

    /**
     * Last nickname typed in the register form, restored into it when the form is rebuilt; the
     * password is never kept.
     */
    private String mPseudo = "";

    /**
     * Shared by both forms: the login field and the register email field are filled from it, so
     * text typed in one form reappears in the other.
     */
    private String mEmail = "";

    /**
     * Int extra choosing the first screen; a value matching no step falls to the login view in
     * onResume.
     */
    public static final String STEP_DATA = "StepData";

    /**
     * CANCELED (0) and LOGGED (-1) have the same values as the platform's RESULT_CANCELED and
     * RESULT_OK; QUIT (-10) tells the caller the user chose to quit.
     */
    public static final int CANCELED = 0;

    public static final int STEP_CREATE_ACCOUNT = 2;

    public static final int LOGGED = -1;

    public static final int QUIT = -10;

    private boolean mIsForResult = false;

    /**
     * True between onStop and onResume; while true, show methods change only mCurrentStep and skip
     * setContentView.
     */
    private boolean mIsPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Language is forced before any string or layout is loaded so the screens use the
        // preferred locale.
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
        if (getIntent().hasExtra(FOR_RESULT_DATA)) {
            mIsForResult = getIntent().getBooleanExtra(FOR_RESULT_DATA, false);
        }

        // Lets a caller open directly on the register form by passing STEP_CREATE_ACCOUNT.
        if (getIntent().hasExtra(STEP_DATA)) {
            mCurrentStep = getIntent().getIntExtra(STEP_DATA, STEP_LOGIN);
        }

        initMenus();
    }

    @Override
    public void onStop() {
        // The flag is raised in onStop rather than onPause, so views are still rebuilt while the
        // activity is paused but visible.
        mIsPaused = true;
        super.onStop();
    }

    @Override
    public void onResume() {
        mIsPaused = false;
        super.onResume();
        // The error id of a failed registration is not stored, so STEP_ERROR_CREATE_ACCOUNT
        // reopens the form itself, and STEP_ERROR_LOGIN is redrawn with the invalid-credentials
        // text whatever caused it.
        switch (mCurrentStep) {
            case STEP_LOGIN:
                showLoginView();
                break;
            case STEP_CREATE_ACCOUNT:
                showCreateAccountView();
                break;
            case STEP_ERROR_CREATE_ACCOUNT:
                showCreateAccountView();
                break;
            case STEP_ERROR_LOGIN:
                showInvalidLoginAccountView(false);
                break;
            default:
                showLoginView();
                break;
        }
    }


    /**
     * With true the SoundManager is stopped and then removed from ManagerHandler; with false
     * nothing happens.
     */
    private void stopSoundManager(boolean mustBeRemove) {
        if (mustBeRemove) {
            ManagerHandler.stopManager(SoundManager.class);
            ManagerHandler.removeManager(SoundManager.class);
        }
    }

    /**
     * Standalone, this restores the ringer mode from the stored user profile, tears down the sound
     * manager and the application, then finishes; launched for a result it only returns QUIT and
     * finishes.
     */
    private void closeWikango() {
        if (!mIsForResult) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setRingerMode(PersistentDataUtils.getUserSoundProfil(getApplicationContext()));
            }
            stopSoundManager(true);
            ((WikangoAndroidApp) getApplication()).destroyApp();
        } else {
            setResult(QUIT);
        }
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back on the login step leaves without signing in, on the register step returns to
            // login, and is swallowed on both error steps so only the retry button leaves them.
            switch (mCurrentStep) {
                case STEP_LOGIN:
                    if (!mIsForResult) {
                        goToMainActivityToCheck();
                    } else {
                        setResult(CANCELED);
                        finish();
                    }
                    return true;
                case STEP_CREATE_ACCOUNT:
                    showLoginView();
                    return true;
                case STEP_ERROR_CREATE_ACCOUNT:
                    return true;
                case STEP_ERROR_LOGIN:
                    return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            doMenu();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void showLoginView() {
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
        // The step is recorded before the pause check so a stopped activity still redraws the
        // login form on resume.
        mCurrentStep = STEP_LOGIN;
        if (!mIsPaused) {
            setContentView(R.layout.login);
            ((TextView) findViewById(R.id.title)).setText(getString(R.string.LoginTitle, getString(R.string.AppLink)));
            ((TextView) findViewById(R.id.login_label)).setText(R.string.LoginPseudoLabel);
            ((TextView) findViewById(R.id.password_label)).setText(R.string.LoginPasswordLabel);
            ((TextView) findViewById(R.id.no_account_label)).setText(getString(R.string.LoginRegisterLabel));
            final EditText login = (EditText) findViewById(R.id.login);
            final EditText passwd = (EditText) findViewById(R.id.password);

            final TextView link = (TextView) findViewById(R.id.forgot_link);
            link.setText(Html.fromHtml(getString(R.string.AppLink)));
            if (link != null) {
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + link.getText().toString()));
                        startActivity(browserIntent);
                    }
                });
            }

            final Button loginButton = (Button) findViewById(R.id.validate);
            final Button cancelButton = (Button) findViewById(R.id.cancel);
            final TextView createAccountButton = (TextView) findViewById(R.id.no_account);
            // For-result callers get a cancel button returning CANCELED and no way into
            // registration; standalone users get the register entry instead.
            if (mIsForResult) {
                findViewById(R.id.no_account_label).setVisibility(View.INVISIBLE);
                createAccountButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.VISIBLE);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoginActivity.this.setResult(CANCELED);
                        LoginActivity.this.finish();
                    }
                });
            } else {
                cancelButton.setVisibility(View.GONE);
                createAccountButton.setEnabled(true);
                createAccountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing mEmail makes the register form open with an empty email field
                        // rather than the login text.
                        mEmail = null;
                        login.setEnabled(false);
                        passwd.setEnabled(false);
                        createAccountButton.setEnabled(false);
                        showCreateAccountView();
                    }
                });
            }
            loginButton.setText(R.string.LoginButton);
            createAccountButton.setText(R.string.LoginRegisterButton);
            login.setEnabled(true);
            passwd.setEnabled(true);
            // Refills the field from mEmail, so after a failed login the user sees the address
            // they tried.
            login.setText(mEmail);
            login.requestFocus();

            passwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Done on the password keyboard hides the keyboard and clicks login;
                    // getCurrentFocus can return null, which the empty catch absorbs so the click
                    // still fires.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            InputMethodManager inputManager = (InputMethodManager) LoginActivity.this.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        } catch (NullPointerException e) {

                        }
                        loginButton.performClick();
                        handled = true;
                    }
                    return handled;
                }
            });

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (loginButton != null && login != null && passwd != null) {
                        // Fields stay disabled while the request runs and are re-enabled only when
                        // a view is rebuilt; an empty email or password skips the server and goes
                        // straight to the invalid-login screen.
                        loginButton.setEnabled(false);
                        login.setEnabled(false);
                        passwd.setEnabled(false);
                        mEmail = login.getText().toString();
                        String password = passwd.getText().toString();

                        if (mEmail.length() > 0 && password.length() > 0) {
                            startLoginAccountRequest(mEmail, password);
                        } else {
                            showInvalidLoginAccountView(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Initialize the different menu used in this activity
     */
    private void initMenus() {
        //Menu creation
        mMenu = new CustomMenu(this, this, this.getLayoutInflater());
        // Hidden after a selection, with four items per row in portrait and eight in landscape.
        mMenu.setHideOnSelect(true);
        mMenu.setItemsPerLineInPortraitOrientation(4);
        mMenu.setItemsPerLineInLandscapeOrientation(8);

        loadMenuItems();
    }

    /**
     * Load the menu item
     */
    private void loadMenuItems() {
        //Add main menu items
        ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
        CustomMenuItem cmi = new CustomMenuItem();
        cmi.setCaption(getString(R.string.AppMenuQuit));
        cmi.setImageResourceId(R.drawable.ctxt_quit_selector);
        cmi.setId(MENU_QUIT);
        menuItems.add(cmi);

        // Items are set only while the menu is closed; if setMenuItems throws, the menu is left
        // without this quit item.
        if (!mMenu.isShowing()) {
            try {
                mMenu.setMenuItems(menuItems);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Establish how to show the menu
     */
    private void doMenu() {
        // The same MENU key both opens and closes the menu, anchored to the activity's content
        // view.
        if (mMenu.isShowing()) {
            mMenu.hide();
        } else {
            mMenu.show(getWindow().getDecorView().findViewById(android.R.id.content));
        }
    }

    /**
     * Get information about the menu selected
     */
    public void MenuItemSelectedEvent(CustomMenuItem selection) {
        // MENU_QUIT is the only id handled; any other id is ignored.
        int menuId = selection.getId();

        switch (menuId) {
            case MENU_QUIT:
                closeWikango();
                break;
        }
    }

    private void showCreateAccountView() {
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
        // Recorded before the pause check, as in showLoginView, so onResume redraws the form.
        mCurrentStep = STEP_CREATE_ACCOUNT;
        if (!mIsPaused) {
            setContentView(R.layout.register);
            ((TextView) findViewById(R.id.title)).setText(R.string.NewAccountTitle);
            ((TextView) findViewById(R.id.login_label)).setText(R.string.NewAccountNickname);
            ((TextView) findViewById(R.id.password_label)).setText(R.string.NewAccountPassword);
            ((TextView) findViewById(R.id.email_label)).setText(R.string.NewAccountEmail);
            ((TextView) findViewById(R.id.already_account_label)).setText(R.string.LoginContentTitle);
            final EditText pseudo = (EditText) findViewById(R.id.login);
            final EditText passwd = (EditText) findViewById(R.id.password);
            final EditText email = (EditText) findViewById(R.id.email);

            final Button createAccountButton = (Button) findViewById(R.id.validate);
            final TextView alreadyAccountButton = (TextView) findViewById(R.id.already_account);

            createAccountButton.setText(R.string.NewAccountButton);
            alreadyAccountButton.setText(R.string.LoginButton);
            pseudo.setEnabled(true);
            email.setEnabled(true);
            passwd.setEnabled(true);
            createAccountButton.setEnabled(true);
            // Refilled from mPseudo and mEmail so a retry after an error keeps what was typed,
            // except the password.
            pseudo.setText(mPseudo);
            email.setText(mEmail);
            pseudo.requestFocus();

            email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Done on the email field, the last input, hides the keyboard and submits the
                    // form.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager inputManager = (InputMethodManager) LoginActivity.this.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        createAccountButton.performClick();
                        handled = true;
                    }
                    return handled;
                }
            });
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No local validation is done: empty or malformed input is sent, and the
                    // server's error code decides which error screen follows.
                    createAccountButton.setEnabled(false);
                    pseudo.setEnabled(false);
                    email.setEnabled(false);
                    passwd.setEnabled(false);
                    mPseudo = pseudo.getText().toString();
                    String password = passwd.getText().toString();
                    mEmail = email.getText().toString();
                    startCreateAccountRequest(mPseudo, password, mEmail);
                }
            });

            alreadyAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returning to login keeps mEmail, so the login field shows the email typed
                    // here.
                    showLoginView();
                }
            });
        }
    }

    /**
     * The message starts from the generic registration error and appends the specific text, except
     * ERROR_14, which replaces it. Example: server code 3 maps to ERROR_3 (4), giving the generic
     * text plus the incorrect-email text and no link.
     */
    private void showErrorCreateAccountView(int messageId) {
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
        mCurrentStep = STEP_ERROR_CREATE_ACCOUNT;
        if (!mIsPaused) {
            setContentView(R.layout.generic_message_one_button);
            String title = getString(R.string.LoginErrorInvalidLoginOrEmailTitle);
            String message = getString(R.string.NewAccountError);
            boolean hasLink = false;
            switch (messageId) {
                case ERROR_14:
                    message = getString(R.string.NewAccountErrorNotValidNicknameContent);
                    break;
                case ERROR_1_2:
                    // This case appends the rendered AppLink text into the message and also turns
                    // on the separate link view.
                    message += getString(R.string.NewAccountErrorPseudoAlreadyExistContent);
                    hasLink = true;
                    message += Html.fromHtml(getString(R.string.AppLink));
                    break;
                case ERROR_4_5_7_8_9_10_11:
                    message += getString(R.string.NewAccountErrorWithInputEmpty);
                    break;
                case ERROR_3:
                    message += getString(R.string.NewAccountErrorEmailIncorrectContent);
                    break;
                case ERROR_13:
                    message += getString(R.string.NewAccountErrorServerContent);
                    break;
                default:
                    // Reached by ERROR_99 (6), used for every unmapped server code; it shows the
                    // server-error text with the link.
                    hasLink = true;
                    message += getString(R.string.NewAccountErrorServerContent);
                    break;
            }

            ((TextView) findViewById(R.id.title)).setText(title);
            ((TextView) findViewById(R.id.content)).setText(message);

            // The link is wired only when the layout has it and the case asked for it; otherwise
            // it keeps the layout's own content.
            if (findViewById(R.id.link) != null && hasLink) {
                final TextView link = (TextView) findViewById(R.id.link);
                link.setText(Html.fromHtml(getString(R.string.AppLink)));
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + link.getText().toString()));
                        startActivity(browserIntent);
                    }
                });
            }

            Button btn = (Button) findViewById(R.id.button);
            btn.setText(R.string.LoginErrorButtonRetry);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry reopens the form, which refills nickname and email from the saved
                    // fields.
                    showCreateAccountView();
                }
            });
        }
    }

    /**
     * Standalone, MainActivity is started at its WAITING_FOR_SERVER step; for a result, LOGGED is
     * returned. Back on the login step also comes here, so standalone back reaches MainActivity
     * without signing in.
     */
    private void goToMainActivityToCheck() {
        if (!mIsForResult) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.STEP_KEY, MainActivity.Step.WAITING_FOR_SERVER);
            startActivity(intent);
        } else {
            setResult(LOGGED);
        }

        finish();
    }

    private void showInvalidLoginAccountView(boolean internetReach) {
        WikangoAndroidApp.forcePreferenceLanguage(getApplicationContext());
        mCurrentStep = STEP_ERROR_LOGIN;
        if (!mIsPaused) {
            setContentView(R.layout.generic_message_one_button);
            String txt = "";

            // false shows the invalid-login-or-email text, true the server-error text.
            if (!internetReach) {
                txt = getString(R.string.LoginErrorInvalidLoginOrEmail);
            } else {
                txt = getString(R.string.NewAccountErrorServerContent);
            }

            ((TextView) findViewById(R.id.title)).setText(R.string.LoginErrorInvalidLoginOrEmailTitle);
            ((TextView) findViewById(R.id.content)).setText(txt);


            // Unlike the registration error screen, the link here is always filled and clickable.
            final TextView link = (TextView) findViewById(R.id.link);
            link.setText(Html.fromHtml(getString(R.string.AppLink)));
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + link.getText().toString()));
                    startActivity(browserIntent);
                }
            });

            Button btn = (Button) findViewById(R.id.button);
            btn.setText(R.string.LoginErrorButtonRetry);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry rebuilds the login form, prefilled from mEmail.
                    showLoginView();
                }
            });
        }
    }

    private void startLoginAccountRequest(String email, String passwd) {
        // The result arrives later through onLoginRequestSucceed or onLoginRequestError on this
        // activity.
        ServerConnection.getInstance(this).startLoginAccount(this, email, passwd);
    }

    private void startCreateAccountRequest(String pseudo, String passwd, String email) {
        // The result arrives later through onRegisterRequestSucceed or onRegisterRequestError on
        // this activity.
        ServerConnection.getInstance(this).startRegister(this, pseudo, passwd, email);
    }

    @Override
    public void onLoginRequestError(int messageId) {
        // Listed codes mean bad credentials; anything else, including ERROR_99 (6), shows the
        // server-error text. Example: code 8 is not listed, so it reaches the default branch.
        switch (messageId) {
            case 4:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 13:
            case 20:
            case 21:
                showInvalidLoginAccountView(false);
                break;
            default :
                showInvalidLoginAccountView(true);
                break;
        }
    }

    @Override
    public void onLoginRequestSucceed(final String newAccountId) {
        // If the new account id cannot be stored, the login is treated as failed with code 6,
        // which shows the server-error screen instead of moving on.
        if (!PersistentDataUtils.setAccountId(this, newAccountId)) {
            onLoginRequestError(ERROR_99);
        } else {
            goToMainActivityToCheck();
        }
    }

    @Override
    public void onRegisterRequestError(final int messageId) {
        // Server codes are grouped into the internal ERROR ids; any code not listed, such as 12,
        // becomes ERROR_99.
        switch (messageId) {
            case 1:
            case 2:
                showErrorCreateAccountView(ERROR_1_2);
                break;
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                showErrorCreateAccountView(ERROR_4_5_7_8_9_10_11);
                break;
            case 3:
                showErrorCreateAccountView(ERROR_3);
                break;
            case 13:
                showErrorCreateAccountView(ERROR_13);
                break;
            case 14:
                showErrorCreateAccountView(ERROR_14);
                break;
            default:
                showErrorCreateAccountView(ERROR_99);
                break;
        }
    }

    @Override
    public void onRegisterRequestSucceed(final String newAccountId) {
        // Goes to MyCarActivity without checking mIsForResult and without setting a result. The
        // new id is stored first, as MyCarFragment's updateCar sends it.
        PersistentDataUtils.setAccountId(this, newAccountId);
        Intent intent = new Intent(this, MyCarActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the superclass runs; the current layout and step are left as they are.
        super.onConfigurationChanged(newConfig);
    }
}
