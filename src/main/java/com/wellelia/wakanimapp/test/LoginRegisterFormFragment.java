/*
 * Drives a login-or-registration form plus a quick-connect pin flow, picking LOGIN or REGISTER
 * from the fragment arguments. Password login and registration validate the two fields, show a
 * progress dialog and hand results to handleLoginResult, which on success calls fetchUserProfile
 * so LoginResultCallback can choose the next screen. Quick connect shows a reused dialog, requests
 * a pin, then runs two Handler loops: a 2 s countdown that re-requests an expired pin, and a 5 s
 * status poll driven through PinCheckCallback and PinStateRunnable until the pin is activated.
 * Both loops stop in onPause and onStop and restart in onResume, and the poll ends by itself once
 * the dialog is no longer showing. The fields pinValidation, progressDialog, quickConnectDialog
 * and webClient are shared with those helper classes in the same package.
 */
package com.wellelia.wakanimapp.test;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.DevicePinValidation;
import com.wellelia.wakanimapp.common.models.RegisterMinimalResult;
import com.wellelia.wakanimapp.common.models.RegisterResult;
import com.wellelia.wakanimapp.test.welleliaWebclient.TypedResponseCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import app.browse.Flags;
import app.dialogs.Analytics;
import app.dialogs.DialogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginRegisterFormFragment extends Fragment {

    private View rootView = null;

    private EditText userInput;
    private EditText passwordInput;

    private TextView userError;
    private TextView passwordError;


    /**
     * Countdown loop: the handler is non-null only while the countdown runs; stopTimer nulls it,
     * and timerRunnable reposts itself on it every 2 s.
     */
    private Handler timerHandler;
    private Runnable timerRunnable;

    /**
     * Package-visible so LoginResultCallback and PinStateRunnable can dismiss or replace it; it is
     * null before the first attempt and after onStop or onDestroy.
     */
    ProgressDialog progressDialog;

    /**
     * Built once in onCreateView and reused for every quick-connect attempt; whether it is showing
     * decides if pin checks keep going.
     */
    AlertDialog quickConnectDialog;

    /**
     * Taken from the host RegisterLoginActivity in onCreate, so every request here shares that
     * activity's client and its Gson instance.
     */
    WelleliaWebClient webClient;

    /**
     * Latest pin from requestQuickConnectPin; the countdown reads its expiry, onResume its token,
     * and PinStateRunnable writes its state into it.
     */
    DevicePinValidation pinValidation;

    /**
     * Pin-status poll; schedulePinPolling cancels the pending check before posting a new one, so
     * repeated scheduling replaces rather than stacks checks.
     */
    private Handler pinHandler;
    private Runnable pinRunnable;

    private AlertDialog.Builder quickConnectBuilder;

    /**
     * Declaration order matters: onCreate maps the view_type argument to a mode by ordinal.
     */
    public enum FormMode {
        LOGIN,
        REGISTER
    }

    /**
     * Defaults to LOGIN when no arguments are set; onCreate may replace it before onCreateView
     * reads it to label the form.
     */
    private FormMode mode = FormMode.LOGIN;

    /**
     * Asks the server for a new quick-connect pin; every outcome is applied on the UI thread, and
     * only while the activity exists and is not finishing.
     */
    private void requestQuickConnectPin() {
        WebClientCallback callback = new WebClientCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResponseStatus status, String message, String json) {
                if( status != WelleliaWebClient.ResponseStatus.OK) {
                    if(status == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED) {
                        if(getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Dismissing the quick-connect dialog here also fires its
                                    // dismiss listener, which stops the countdown and hides the
                                    // code area.
                                    if(quickConnectDialog != null && quickConnectDialog.isShowing()) {
                                        quickConnectDialog.dismiss();
                                    }
                                    DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            });
                        }
                    }
                    else {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (quickConnectDialog != null && quickConnectDialog.isShowing()) {
                                        quickConnectDialog.dismiss();
                                    }
                                    // Retry reopens the quick-connect dialog, which requests a
                                    // fresh pin; the other button only closes the error.
                                    DialogHelper.createRequestFailedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showQuickConnectDialog();
                                            dialog.dismiss();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            });

                        }
                    }
                } else {
                    try {
                        // Parsing happens on the callback's thread; only the view updates below
                        // are posted to the UI thread, where Android requires them.
                        Gson gson = webClient.gson;
                        pinValidation = gson.fromJson(json.toString(), DevicePinValidation.class);
                        if(getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                   // A null parse result, as Gson returns for the body null,
                                   // closes the dialog instead of showing a code.
                                   if (pinValidation != null) {
                                        LinearLayout contentLayout = quickConnectDialog.findViewById(R.id.ll_alert_qc_content);
                                        TextView code = quickConnectDialog.findViewById(R.id.tv_alert_qc_code);
                                        TextView timer = quickConnectDialog.findViewById(R.id.tv_alert_qc_timer);
                                        contentLayout.setVisibility(View.VISIBLE);
                                        code.setText(pinValidation.getCode());

                                        //SHOW TIMER
                                        timer.setText(DialogHelper.formatTimeUntil(getActivity(),pinValidation.getExpireAtUtc()));

                                        //CHECK PIN CODE STATUS
                                        startTimer();
                                        // The first status check runs at once; later ones are
                                        // scheduled every 5 s by PinCheckCallback and
                                        // PinStateRunnable.
                                        checkPinStatus(pinValidation.getToken());
                                    }
                                    else {
                                        if (quickConnectDialog != null && quickConnectDialog.isShowing()) {
                                            quickConnectDialog.dismiss();
                                        }
                                    }
                                }
                            });
                        }

                    }
                    catch (Exception crashEx) {
                        // Failures are only recorded, unless Flags.DISABLE_CRASH_REPORTING is set;
                        // no error is shown and the dialog stays as it was.
                        if(!Flags.DISABLE_CRASH_REPORTING ) {
                            FirebaseCrashlytics.getInstance().recordException(crashEx);
                        }
                    }
                }
            }
        };
        webClient.requestPin(callback);
    }

    /**
     * Returns the form to an editable state after a failed or rejected attempt: closes the
     * progress dialog, moves focus to the user field and hides the keyboard.
     */
    private void resetLoginForm() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Focus is read before requestFocus moves it, so the keyboard is hidden using the window
        // token of the view that was being typed in.
        View v = getActivity().getCurrentFocus();
        userInput.requestFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // Registration failures also reset through here but are not logged as login failures.
        if(mode == FormMode.LOGIN) {
            Analytics.logLoginFailed();
        }
    }

    /**
     * Called after a successful password, post-registration or pin login and by the retry
     * listeners; LoginResultCallback receives fromRegistration to choose the next screen.
     */
    final void fetchUserProfile(boolean fromRegistration) {
        Analytics.logLoginSucceeded();
        Adjust.trackEvent(new AdjustEvent("499n5u"));
        WebClientCallback callback = new LoginResultCallback(LoginRegisterFormFragment.this, fromRegistration);
        webClient.fetchUser(callback);
    }

    /**
     * Sorts a login response into token-save failure, server error, or success leading to the
     * profile fetch. Returns at once if the activity is gone, so no dialog is attached to a
     * finishing window.
     */
    final void handleLoginResult(WelleliaWebClient.ResponseStatus status, String error, String json, boolean fromRegistration) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        // Checked before the status, so this message takes this branch whatever status accompanies
        // it.
        if( error  == WelleliaWebClient.saveTokenFailedMessage) {
            resetLoginForm();

            Toast.makeText(getActivity(),
                    getResources().getString(R.string.error_save_token),
                    Toast.LENGTH_SHORT)
                    .show();
        }
        else if (status != WelleliaWebClient.ResponseStatus.OK) {

            // The body is parsed for error_description; a missing, unparsable or non-object body
            // leaves errorDesc null and falls through to the field errors.
            if (status == WelleliaWebClient.ResponseStatus.NETWORK_BAD_REQUEST) {
                String errorDesc = null;

                if(json != null){
                    try {
                        Object jsonResponse = new JSONTokener(json).nextValue();
                        if (jsonResponse instanceof JSONObject) {
                            JSONObject jsonResponseObj = (JSONObject) jsonResponse;

                            if(jsonResponseObj.has("error_description")){
                                errorDesc = jsonResponseObj.getString("error_description");
                            } else{
                                errorDesc = "";
                            }
                        }
                    } catch (JSONException ex) {
                        System.err.println(ex);
                    }
                }

                // For example a description of "account locked_out" opens the web client's logout
                // dialog, while an absent description is set to an empty string and shows the
                // field errors.
                if(errorDesc != null && errorDesc != "" && (errorDesc.contains("locked_out") || errorDesc.contains("locked_out_tmt"))){
                    webClient.showLogoutDialog(getActivity());
                } else {
                    // Both fields show the same failure text and the keyboard opens on the user
                    // field for another attempt.
                    userError.setVisibility(View.VISIBLE);
                    userError.setText(getResources().getString(R.string.error_login_fail));
                    userInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(userInput, InputMethodManager.SHOW_IMPLICIT);

                    passwordError.setVisibility(View.VISIBLE);
                    passwordError.setText(getResources().getString(R.string.error_login_fail));
                }
            } else {
                // Geo-restriction gets a dialog that closes the activity; any other status offers
                // a retry that repeats performLogin with the same flag, so a retry after
                // registration skips validation again.
                AlertDialog.Builder dialog = status != WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED ?
                        DialogHelper.createRequestFailedRetryDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //RETRY LOGIN
                                performLogin(fromRegistration);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }):
                        DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        });
                dialog.show();
            }

            // Runs for every non-OK status, dismissing the progress dialog while the error dialog
            // or field errors are shown.
            resetLoginForm();
        } else {
            // Success clears any earlier field errors before the profile fetch.
            userError.setVisibility(View.GONE);
            userError.setText("");
            passwordError.setVisibility(View.GONE);
            passwordError.setText("");

            fetchUserProfile(fromRegistration);
        }
    }

    /**
     * The dialog is shown first because checkPinStatus and PinCheckCallback only act while it is
     * showing.
     */
    private void showQuickConnectDialog() {
        quickConnectDialog.show();
        requestQuickConnectPin();
    }

    /**
     * Cancels any pending check first, then posts one check after 5000 ms on a new Handler bound
     * to the calling thread's Looper.
     */
    final void schedulePinPolling(String pinCode)
    {
        stopPinPolling();

        pinHandler = new Handler();
        pinRunnable = new Runnable() {
            @Override
            public void run() {
                checkPinStatus(pinCode);
            }
        };
        pinHandler.postDelayed(pinRunnable, 5000);
    }

    /**
     * The handler is created before run() because timerRunnable reposts itself on timerHandler in
     * its finally block; the first tick is immediate and the rest follow every 2 s.
     */
    private void startTimer() {
        stopTimer();

        timerHandler = new Handler();
        timerRunnable.run();
    }

    /**
     * Removes only the pending runnable and drops the handler; a check already sent to the server
     * still returns and may schedule another while the dialog shows.
     */
    final void stopPinPolling() {
        if(pinHandler != null) {
            pinHandler.removeCallbacks(pinRunnable);
            pinHandler = null;
        }
    }

    /**
     * Stops the countdown; the nulled handler marks it stopped, so a second call does nothing.
     */
    final void stopTimer() {
        if(timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
        }
    }

    private void onSubmitClicked() {
        if (mode == FormMode.LOGIN) {
            submitLogin();
        } else {
            performRegister();
        }
    }

    private void submitLogin() {
        performLogin(false);
    }

    /**
     * true skips validateInput: performRegister validated these same fields before calling here,
     * and the credentials are read again from the inputs.
     */
    private void performLogin(boolean fromRegistration){
        if (fromRegistration || validateInput()) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Reuses an existing progress dialog, which performRegister or PinStateRunnable
                // may have left in the field.
                if(progressDialog == null){
                    progressDialog = new ProgressDialog(getActivity());
                }

                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getResources().getString(R.string.auth_login));
                progressDialog.show();
            }

            String user = userInput.getText().toString();
            String password = passwordInput.getText().toString();

            WebClientCallback callback = new WebClientCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResponseStatus status, String error, String json) {
                    handleLoginResult(status,error,json, fromRegistration);
                }
            };
            webClient.loginWithPassword(user,password,callback);
        } else {
            //IF USER INPUT DATA IS NOT VALID(EMPTY), DONT TRY TO AUTHENTIFICATE
            resetLoginForm();
        }
    }

    /**
     * Registers with the form's credentials and, on success, logs in with them through
     * performLogin(true); every other result ends with an error dialog and resetLoginForm.
     */
    private void performRegister(){
        if (validateInput()) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Unlike performLogin, this always creates a new progress dialog and replaces the
                // field's reference.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getResources().getString(R.string.auth_login));
                progressDialog.show();
            }

            String user = userInput.getText().toString();
            String password = passwordInput.getText().toString();

            TypedResponseCallback<RegisterMinimalResult> callback = new TypedResponseCallback<RegisterMinimalResult>() {
                @Override
                public void onResult(WelleliaWebClient.ResponseStatus status, String error, RegisterMinimalResult obj) {
                    // Results arriving after the activity is gone are dropped.
                    if (getActivity() == null || getActivity().isFinishing()) return;

                    AlertDialog.Builder dialog;
                    if(status != WelleliaWebClient.ResponseStatus.OK) {
                        // Retry calls performRegister again, which re-validates the fields; the
                        // geo-restriction dialog closes the activity.
                        dialog= status != WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED ? DialogHelper.createRequestFailedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        performRegister();

                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }):
                                DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getActivity().finish();
                                    }
                                });
                    } else {
                        // Success returns early, skipping the dialog and reset so the progress
                        // dialog stays up while the login runs.
                        if (obj.getStatus() == RegisterResult.OK) {
                            Adjust.trackEvent(new AdjustEvent("aa3q4q"));
                            performLogin(true);
                            return;
                        } else if (obj.getStatus() == RegisterResult.Fail) {
                            dialog = DialogHelper.createErrorDialog(
                                    getActivity(),
                                    getString(R.string.register_message_error),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else if (obj.getStatus() == RegisterResult.CreationFailed) {
                            // Builds the suffix of the error text: messages "a" and "b" give "
                            // (ab)", joined with no separator; no messages leaves a single space.
                            StringBuilder builder = new StringBuilder(" ");
                            String[] messages = obj.getMessages();
                            if (messages != null && messages.length > 0) {
                                builder.append("(");
                                for (String message : messages) {
                                    builder.append(message);
                                }
                                builder.append(")");
                            }

                            dialog = DialogHelper.createErrorDialog(
                                    getActivity(),
                                    getString(R.string.register_message_error) + builder.toString(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            dialog = DialogHelper.createErrorDialog(
                                    getActivity(),
                                    getString(R.string.register_message_error),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    }

                    // Reached by every non-success branch, each of which assigns dialog.
                    dialog.show();
                    resetLoginForm();
                }
            };

            webClient.registerMinimal(user, password, callback);
        } else {
            //IF USER INPUT DATA IS NOT VALID
            resetLoginForm();
        }
    }

    /**
     * This dialog check ends the poll: once the dialog is dismissed, a pending runnable still
     * calls here but nothing is sent. The value passed is the token from the pin request.
     */
    private void checkPinStatus(String pinCode) {
        if (quickConnectDialog != null && quickConnectDialog.isShowing()) {
            PinCheckCallback checkCb = new PinCheckCallback(this,pinCode);
            webClient.validatePin(pinCode,checkCb);
        }
    }

    /**
     * Returns true only when every check passes, setting or clearing each field's error text on
     * the way. Both fields are checked even when the first fails, so all messages show at once.
     */
    public boolean validateInput() {
        String user = userInput.getText().toString();
        String password = passwordInput.getText().toString();
        boolean validInput = true;

        if (user.isEmpty()) {
            userError.setText(getResources().getString(R.string.error_login_empty));
            userError.setVisibility(View.VISIBLE);

            userInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(userInput, InputMethodManager.SHOW_IMPLICIT);

            validInput = false;
        } else {
            userError.setText("");
            userError.setVisibility(View.GONE);
        }

        if (password.isEmpty()) {
            passwordError.setText(getResources().getString(R.string.error_password_empty));
            passwordError.setVisibility(View.VISIBLE);

            if (!user.isEmpty()) {//FOCUS ON PASSWORD FIELD ONLY IF USER FIELD IS NOT EMPTY
                passwordInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
            }

            validInput = false;
        } else {
            passwordError.setText("");
            passwordError.setVisibility(View.GONE);
        }

        // Registration rules run after the empty checks and overwrite their messages for the same
        // field; validInput stays false either way.
        if (mode == FormMode.REGISTER) {
            if (!user.isEmpty() && password.contains(user)) {
                passwordError.setText(getString(R.string.register_password_same_user));
                passwordError.setVisibility(View.VISIBLE);

                validInput = false;
            } else if (password.length() < 6 || password.length() > 100) {
                passwordError.setText(String.format(getResources().getString(R.string.register_password_error_length), 6, 100));
                passwordError.setVisibility(View.VISIBLE);

                validInput = false;
            } else {
                passwordError.setText("");
                passwordError.setVisibility(View.GONE);
            }

            Pattern p = Pattern.compile("^" +
                    "((\"[\\w-+\\s]+\")|([\\w-+]+(?:\\.[\\w-+]+)*)|(\"[\\w-+\\s]+\")([\\w-+]+(?:\\.[\\w-+]+)*))(@((?:[\\w-+]+\\.)*\\w[\\w-+]{0,66})\\.([a-z]{2,6}(?:\\.[a-z]{2})?)$)|(@\\[?((25[0-5]\\.|2[0-4][\\d]\\.|1[\\d]{2}\\.|[\\d]{1,2}\\.))((25[0-5]|2[0-4][\\d]|1[\\d]{2}|[\\d]{1,2})\\.){2}(25[0-5]|2[0-4][\\d]|1[\\d]{2}|[\\d]{1,2})\\]?$)"
                    , Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(user);
            boolean b = m.matches();
            if (!b) {
                userError.setText(getString(R.string.register_email_bad_format));
                userError.setVisibility(View.VISIBLE);

                validInput = false;
            } else {
                userError.setText("");
                userError.setVisibility(View.GONE);
            }
        }

        return validInput;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // view_type holds the FormMode ordinal, 0 for LOGIN and 1 for REGISTER; a missing key
            // reads as 0, and any other value throws ArrayIndexOutOfBoundsException.
            mode = FormMode.values()[bundle.getInt("view_type")];
        }

        // The cast requires the host to be RegisterLoginActivity; any other host throws
        // ClassCastException.
        webClient = ((RegisterLoginActivity) getActivity()).webClient;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.loginregister_form_fragment, container, false);
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/geomanist-medium-webfont.ttf");
        Typeface.createFromAsset(getContext().getAssets(), "fonts/geomanist-regular-webfont.ttf");

        userError = rootView.findViewById(R.id.tv_error_user);
        passwordError = rootView.findViewById(R.id.tv_error_password);
        userInput = rootView.findViewById(R.id.et_user);
        passwordInput = rootView.findViewById(R.id.et_password);
        Button submitBtn = rootView.findViewById(R.id.btn_submit);
        Button connectQrCodeBtn = rootView.findViewById(R.id.btn_quick_connect);
        TextView cguTxt = rootView.findViewById(R.id.txt_accept_cgu);
        // Makes links inside the terms text clickable.
        cguTxt.setMovementMethod(LinkMovementMethod.getInstance());

        // Quick connect is offered only in login mode and the terms text only in register mode.
        if (mode == FormMode.LOGIN) {
            submitBtn.setText(getString(R.string.log_in));
            cguTxt.setVisibility(View.GONE);
            connectQrCodeBtn.setVisibility(View.VISIBLE);
        } else {
            submitBtn.setText(getString(R.string.register));
            userInput.setHint("Email");
            cguTxt.setVisibility(View.VISIBLE);
            connectQrCodeBtn.setVisibility(View.GONE);
        }
        userInput.setTypeface(font);
        passwordInput.setTypeface(font);
        submitBtn.setTypeface(font);

        userInput.setText("");
        passwordInput.setText("");

        // DONE, and NEXT while the activity is alive, move focus to the submit button and hide the
        // keyboard instead of submitting; returning false keeps the default editor handling.
        passwordInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (actionId == EditorInfo.IME_ACTION_NEXT && getActivity() != null && !getActivity().isFinishing())) {
                    View view = getActivity().getCurrentFocus();
                    submitBtn.requestFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });

        connectQrCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuickConnectDialog();
            }
        });

        // requestQuickConnectPin, the countdown and PinStateRunnable look up this dialog's views
        // by id when filling or hiding the code.
        quickConnectBuilder = new AlertDialog.Builder(getActivity());
        quickConnectBuilder.setTitle(getString(R.string.quick_connect));

        View qcView = inflater.inflate(R.layout.alert_quick_connect, null);
        TextView code = qcView.findViewById(R.id.tv_alert_qc_code);
        code.setTypeface(null, Typeface.BOLD);

        quickConnectBuilder.setView(qcView);

        //ON CLOSE, STOP TIMERS
        quickConnectBuilder.setPositiveButton(getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        quickConnectDialog = quickConnectBuilder.create();
        // Pin polling is not cancelled here: a pending check still fires, but checkPinStatus sends
        // nothing once the dialog is gone.
        quickConnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                stopTimer();

                LinearLayout contentLayout = quickConnectDialog.findViewById(R.id.ll_alert_qc_content);
                contentLayout.setVisibility(View.GONE);
            }
        });

        int timerDelayMs = 2000;
        // Each tick compares the pin expiry with now, then shows the remaining time or requests a
        // new pin. It reads pinValidation, so it must only start after a pin has arrived.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //CHECK TIME AND SHOW THE TIMER, OTHERWISE REQUEST A NEW CODE
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    // Formatting now and parsing it back in UTC drops the milliseconds, e.g.
                    // 10:15:30.750 becomes 10:15:30, so the comparison is in whole seconds.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date nowDate = new Date();
                    String strDate = dateFormat.format(nowDate);
                    try {
                        nowDate = dateFormat.parse(strDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // An expired pin hides the code area and requests a new one, except for tokens
                    // excluded by the check below; the countdown keeps ticking meanwhile.
                    if(pinValidation.getExpireAtUtc().compareTo(nowDate) < 0) {
                        if( !pinValidation.getToken().contains("00000000-0000-0000-0000-000000000000")) {
                            //REQUEST PIN AGAIN
                            LinearLayout contentLayout = quickConnectDialog.findViewById(R.id.ll_alert_qc_content);
                            contentLayout.setVisibility(View.GONE);
                            requestQuickConnectPin();
                        }
                    }
                    else {
                        //KEEP TIMER ALIVE
                        LinearLayout contentLayout = quickConnectDialog.findViewById(R.id.ll_alert_qc_content);
                        TextView timer = quickConnectDialog.findViewById(R.id.tv_alert_qc_timer);
                        contentLayout.setVisibility(View.VISIBLE);
                        //SHOW TIMER
                        timer.setText(DialogHelper.formatTimeUntil(getActivity(),pinValidation.getExpireAtUtc()));

                    }
                } finally {
                    // Reposting in finally means a tick that throws still schedules the next one;
                    // the loop ends when stopTimer removes the pending tick.
                    timerHandler.postDelayed(timerRunnable, timerDelayMs);
                }
            }
        };

        userInput.requestFocus();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismissed here and in onStop so no progress dialog stays attached after the fragment
        // goes away.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
        stopPinPolling();
    }

    @Override
    public void onResume() {
        // Once a pin has arrived, restarts the countdown and one immediate pin check, which then
        // schedules further polls itself.
        if(quickConnectDialog != null && quickConnectDialog.isShowing()) {
            if (pinValidation != null) {
                startTimer();
                checkPinStatus(pinValidation.getToken());
            }
        }
        Analytics.logNavigation(getClass().getName());
        super.onResume();
    }

    @Override
    public void onStop() {
        // Repeats the onPause cleanup and also drops the progress dialog, so an attempt in
        // progress loses its indicator when the fragment stops.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        stopTimer();
        stopPinPolling();
        super.onStop();
    }

   @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
