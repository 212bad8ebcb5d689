/*
 * Shows the referral screen: a fixed blue panel with white text and icons, a title carrying the
 * referral voucher value, the shared client's referral code, and an invite button. Pressing invite
 * checks for an enabled email referral template, then asks for a friend's email address. It
 * validates the address, builds an SNotification addressed to it and posts it with
 * SQPostEmailNotification. The user sees a warning for a disabled template, an invalid address, a
 * failure to build the notification, or a server error, and sees nothing on success.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.MultiDialogCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.SNotificationManager;
import driver.insoftdev.androidpassenger.managers.commander.MultiDialogMessage;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.SNotification;
import driver.insoftdev.androidpassenger.serverQuery.SQPostEmailNotification;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReferralDialogFragment extends DialogFragment {

    public ReferralDialogFragment() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View mainView = inflater.inflate(R.layout.referral_layout, container, false);

        ImageView head = (ImageView) mainView.findViewById(R.id.imageView1);
        ImageView arrowRight = (ImageView) mainView.findViewById(R.id.imageView2);
        ImageView gift = (ImageView) mainView.findViewById(R.id.imageView3);

        TextView title = (TextView) mainView.findViewById(R.id.titleTextView);
        TextView footer = (TextView) mainView.findViewById(R.id.footerTextView);
        TextView refLabel = (TextView) mainView.findViewById(R.id.textView1);
        TextView referralCode = (TextView) mainView.findViewById(R.id.textView2);
        Button invite = (Button) mainView.findViewById(R.id.inviteButton);

        // Opaque fixed blue used for the background instead of a ColorManager colour. Images are
        // then tinted white through ColorManager so they stay visible on it.
        int darkColor = Color.argb(255, 30, 144, 255);
        int whiteColor = Color.WHITE;

        mainView.setBackgroundColor(darkColor);

        title.setTextColor(whiteColor);
        footer.setTextColor(whiteColor);
        refLabel.setTextColor(whiteColor);
        referralCode.setTextColor(whiteColor);
        invite.setTextColor(whiteColor);
        head.setImageResource(R.drawable.people_icon);
        arrowRight.setImageResource(R.drawable.simple_arrow_icon_right);
        gift.setImageResource(R.drawable.gift_card_icon);
        ColorManager.setColorForImageView(head, whiteColor);
        ColorManager.setColorForImageView(arrowRight, whiteColor);
        ColorManager.setColorForImageView(gift, whiteColor);

        // Every size is relative to the form text size. If getFormTextSize returns 14, the title
        // and code are 16sp, the footer is 13sp, and the label and button are 14sp.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize() + 2);
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize() - 1);
        refLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize());
        referralCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize() + 2);
        referralCode.setTypeface(ColorManager.appFont_bold, Typeface.BOLD);
        invite.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize());

        String voucherValue = "";

        // A voucher type of "0" means a fixed amount formatted as a price. Any other type,
        // including null, shows the raw value with a percent sign, so type "1" with value "10"
        // gives "10%".
        if (!"0".equals(AppSettings.getInstance().CSReferalVoucherType)) {
            voucherValue = AppSettings.getInstance().CSReferalVoucherValue + "%";
        } else {
            // Double.valueOf throws NumberFormatException for a non-numeric value and
            // NullPointerException for a null one, so the fixed-amount branch needs a numeric
            // value.
            voucherValue = Utilities.formatPrice(Double.valueOf(AppSettings.getInstance().CSReferalVoucherValue));
        }

        // The localized title must contain a format placeholder for voucherValue. String.format
        // ignores extra arguments, so a title without one simply omits the value.
        title.setText(String.format(
                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.referral_view_title),
                        voucherValue
                )
        );
        refLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_referral_code_is) + ":");
        footer.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.referral_view_footer));
        invite.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.invite_a_friend));

        // A missing referral code falls back to the localized "unknown" text rather than leaving
        // the view empty.
        if (AccountManager.getInstance().Client.referral_code != null) {
            referralCode.setText(AccountManager.getInstance().Client.referral_code);
        } else {
            referralCode.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unknown));
        }

        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFriend();
            }
        });


        return mainView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    }

    /**
     * Stops with a warning when no email referral template is found or the template's enabled flag
     * is 0. Otherwise it opens a one-field email dialog whose input starts empty.
     */
    private void inviteFriend() {
        final NotificationTemplate notificationTemplate =
                SNotificationManager.getInstance().getNotificationTemplate(NotificationTemplate.EmailReferralInvite, "email");
        if (notificationTemplate == null || notificationTemplate.enabled == 0) {
            GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(
                    R.string.referral_invites_are_disabled));
        } else {

            MultiDialogMessage message = new MultiDialogMessage();
            GlobalNotifier.displayUIDialog(
                    message.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.invite_a_friend))
                            .setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_friends_email_address))
                            .setPositiveButtonTitle(LocalizationManager.getLocalizedStringCapitalized(R.string.ok))
                            .setNegativeButtonTitle(LocalizationManager.getLocalizedStringCapitalized(R.string.cancel))
                            .setInputFieldsNames(new ArrayList<String>() {{
                                add(LocalizationManager.getLocalizedStringCapitalizedSentence(
                                        R.string.email));
                            }})
                            .setInputFieldsData(new ArrayList<String>() {{
                                add("");
                            }})
                            .setCallback(new MultiDialogCallback() {
                                @Override
                                public void onComplete(String selectedTitle, List<String> fieldsData) {

                                    // The positive button title was set with
                                    // getLocalizedStringCapitalized, so this check uses the same
                                    // method. If the two forms differed, OK would never match and
                                    // the invite would silently do nothing.
                                    if (selectedTitle.equals(LocalizationManager.getLocalizedStringCapitalized(R.string.ok))) {
                                        if (Utilities.validateEmail(fieldsData.get(0))) {

                                            SNotification notification = null;
                                            // JSONObject.put declares a checked JSONException. Any
                                            // exception while building leaves notification null,
                                            // which becomes the unexpected-error warning below.
                                            try {
                                                notification = new SNotification();
                                                notification.template_name = notificationTemplate.template_name;
                                                notification.template_type = notificationTemplate.template_type;
                                                notification.id_object = AccountManager.getInstance().Client.id_client;
                                                // The recipients object is keyed by the friend's
                                                // email address, and its value is the localized
                                                // "referral" label.
                                                JSONObject to = new JSONObject();
                                                to.put(
                                                        fieldsData.get(0),
                                                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.referral)
                                                );
                                                notification.to = to;
                                            } catch (Exception ex) {
                                                notification = null;
                                            }
                                            if (notification == null) {
                                                GlobalNotifier.displayWarningMessage(
                                                        LocalizationManager.getLocalizedStringCapitalizedSentence(
                                                                R.string.unexpected_error));
                                            } else {
                                                final SQPostEmailNotification postEmailNotification =
                                                        new SQPostEmailNotification(AppSettings.getDefaultContext());
                                                // Only a failure is reported back to the user, as
                                                // the request's error string; a successful send
                                                // shows no message.
                                                postEmailNotification.Start(notification, new SQResult() {
                                                    @Override
                                                    public void onComplete() {
                                                        //handle errstring
                                                        if (!postEmailNotification.errorString.equals(SQError.NoErr)) {
                                                            GlobalNotifier.displayWarningMessage(
                                                                    postEmailNotification.errorString);
                                                        }
                                                    }
                                                });
                                            }


                                        } else {
                                            GlobalNotifier.displayWarningMessage(
                                                    LocalizationManager.getLocalizedStringCapitalizedSentence(
                                                            R.string.email_invalid));
                                        }
                                    }
                                }
                            })
            );


        }
    }

    /**
     * The style must be set before the dialog is built. Tablets keep the fragment's current theme,
     * while other devices use android.R.style.Theme, both without a title bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppSettings.isTablet) {
            //For tablets!
            setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        } else {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
