/*
 * Runs the phone-number verification dialog for a client: show() stores the client, callback and
 * context, inflates the layout, and wires three buttons to dismiss, request a new code and confirm
 * the entered code. The request and confirm paths each build a ServerQuery that uses the client's
 * email and password and react in its completion callback. The resend cooldown timer and the
 * completion callback are shared state: the cooldown is cleared by cooldownFinished or dismiss.
 * The callback gets true after a successful confirm, or false on dismiss if it has not already
 * received true. show() must run first, because the other methods use the views and client it
 * sets.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class ConfirmAccountDialog {
    AlertDialog alert;
    RelativeLayout mainView;
    Button button1, button2, button3;
    TextView titleLabel;
    EditText inputTextField;
    Context context;
    CountDownTimer cooldownTimer;
    Client client;
    /**
     * Nulled after reporting success so that the following dismiss() does not also report false.
     */
    ConfirmCallback completionBlock;

    public interface ConfirmCallback {
        void onComplete(boolean verified);
    }
    
    public void show(Client clientObject, ConfirmCallback callback, Context localContext) {
    	client = clientObject;
    	context = localContext;
    	completionBlock = callback;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);

    	// Inflated through the default activity's inflater with no parent, since the builder's
    	// setView attaches it to the dialog.
    	mainView = (RelativeLayout) AppSettings.getDefaultActivity().getLayoutInflater().inflate(R.layout.confirm_account_layout, null);
    	builder.setView(mainView);
    	button1 = (Button) mainView.findViewById(R.id.button1);
    	button2 = (Button) mainView.findViewById(R.id.button2);
        button3 = (Button) mainView.findViewById(R.id.button3);
        inputTextField = (EditText) mainView.findViewById(R.id.inputField);
        titleLabel = (TextView) mainView.findViewById(R.id.titleLabel);

        //BUILD VIEW
        titleLabel.setTextColor(Color.DKGRAY);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleLabel.setBackgroundColor(Color.TRANSPARENT);
        titleLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.confirm_phone_number) + ".\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_will_receive_verification_code_shortly) + ".");
        inputTextField.setHint(LocalizationManager.getLocalizedString(R.string.enter_verification_code));
        inputTextField.setGravity(Gravity.CENTER);

        button1.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.later));
        button2.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.resend));
        button3.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.confirm));



        // "Later" closes the dialog, which reports false to the callback if it is still set.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestVerificationCode();
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmVerificationCode();
            }
        });

        alert = builder.create();
        alert.show();
    }

    /*
        Send a ServerQuery request asking the server to send us a new code.
     */
    public void requestVerificationCode() {
        // The resend button is disabled here and re-enabled only through cooldownFinished:
        // directly after an error, or when the 60-second cooldown ends.
        button2.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.requesting));
        button2.setEnabled(false);

        //Add a spinner and hide the input field.
        final ProgressBar progressBar = new ProgressBar(AppSettings.getDefaultContext(), null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        // A 40dp spinner is placed at the input field's top edge, centered horizontally. The field
        // is made INVISIBLE rather than GONE, so it keeps its space and the layout does not shift.
        RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(Utilities.getPixelsFromDP(40), Utilities.getPixelsFromDP(40));
        checkParams.addRule(RelativeLayout.ALIGN_TOP, inputTextField.getId());
        checkParams.addRule(RelativeLayout.CENTER_HORIZONTAL, inputTextField.getId());
        mainView.addView(progressBar, checkParams);
        inputTextField.setVisibility(View.INVISIBLE);

        //Request that the server sends us another confirmation code.
        final ServerQuery serverQuery = new ServerQuery(AppSettings.getDefaultContext(), Request.Method.GET);
        serverQuery.OverideCredentials(client.email, client.password);
        serverQuery.SetPath("client/sms_confirmation/" + client.id_client);

        serverQuery.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                // Success is detected by comparing errorString to SQError.NoErr. On failure the
                // warning is shown and the button is restored at once so the user can retry.
                if (serverQuery.errorString.equals(SQError.NoErr)) {
                    startCodeCooldown();
                } else {
                    GlobalNotifier.displayWarningMessage(serverQuery.errorString);
                    cooldownFinished();
                }

                //Remove the spinner and show the input field.
                mainView.removeView(progressBar);
                inputTextField.setVisibility(View.VISIBLE);
            }
        });

        serverQuery.Start();
    }

    /*
        Start a timer for 60 seconds that prevents the user from sending multiple requests for verication codes.
     */
    public void startCodeCooldown() {
        // The null check stops a second call from creating a parallel timer while one is running.
        if (cooldownTimer == null) {
            button2.setEnabled(false);
            cooldownTimer = new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // The cast applies before the division, so the label shows whole seconds left;
                    // for example, 42500 ms gives the resend text followed by 42.
                    button2.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.resend) + " " + (int) millisUntilFinished / 1000);
                }

                public void onFinish() {
                    cooldownFinished();
                }
            };
            cooldownTimer.start();
        }
    }

    /**
     * Used both as the timer's finish handler and after a failed request. Nulling the field lets
     * startCodeCooldown create a new timer the next time a code is sent.
     */
    public void cooldownFinished() {
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
            cooldownTimer = null;
        }

        button2.setEnabled(true);
        button2.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.resend));
    }

    /*
        Confirm a verification code by sending a request to the ServerQuery server; if the code is accepted we report
        success to the callback and dismiss the dialog.
     */
    public void confirmVerificationCode() {
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("confirmation_code", inputTextField.getText().toString());
        } catch (Exception e) {
        }

        final ServerQuery serverQuery = new ServerQuery(AppSettings.getDefaultContext(), Request.Method.POST);
        serverQuery.OverideCredentials(client.email, client.password);
        // The code is posted to the client's confirm path with the same credential override as the
        // resend request.
        serverQuery.SetPath("client/confirm/" + client.id_client);
        serverQuery.SetPostParams(postObject);

        serverQuery.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                if (serverQuery.errorString.equals(SQError.NoErr)) {
                    if (completionBlock != null) {
                        completionBlock.onComplete(true);
                        completionBlock = null;
                    }

                    dismiss();
                } else {
                    // On failure the dialog stays open and the server's error text is shown, so
                    // the user can correct the code and confirm again.
                    GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.failed), serverQuery.errorString, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), null);
                }
            }
        });

        serverQuery.Start();
    }

    /**
     * Cancels any running cooldown so its ticks stop touching the button. Then it reports false
     * unless the callback was already cleared after a success, and closes the alert.
     */
    public void dismiss() {
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
            cooldownTimer =null;
        }

        if (completionBlock != null) {
            completionBlock.onComplete(false);
        }

        alert.dismiss();
    }
}
