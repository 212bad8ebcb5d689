/*
 * Builds a full-screen contact page in a dialog. It shows the company's name, address, three phone
 * numbers, email and website from AppSettings, with captions localized and colors taken from
 * ColorManager. The company logo is fetched asynchronously and set when it arrives, and a setting
 * can hide the developer credit. Everything is read once in onCreateView; onCreate sets the dialog
 * style, and the remaining lifecycle overrides only pass through to the superclass.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;

public class ContactDialogFragment extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.contact_layout, container, false);
		// Color.parseColor throws IllegalArgumentException for strings it cannot parse, so the
		// ColorManager fields must hold values such as "#RRGGBB".
		mainView.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));
		
		final TextView companyNameLabel = (TextView) mainView.findViewById(R.id.companyNameLabel);
		TextView staticAddressLabel = (TextView) mainView.findViewById(R.id.staticAddressLabel);
		TextView addressLabel = (TextView) mainView.findViewById(R.id.addressLabel);
		TextView staticPhoneNumberLabel = (TextView) mainView.findViewById(R.id.staticPhoneNumberLabel);
		TextView phoneNumberLabel = (TextView) mainView.findViewById(R.id.phoneNumberLabel);
		TextView staticEmailLabel = (TextView) mainView.findViewById(R.id.staticEmailLabel);
		TextView emailLabel = (TextView) mainView.findViewById(R.id.emailLabel);
		TextView staticWebsiteLabel = (TextView) mainView.findViewById(R.id.staticWebsiteLabel);
		TextView websiteLabel = (TextView) mainView.findViewById(R.id.websiteLabel);
		
		TextView poweredByLabel = (TextView) mainView.findViewById(R.id.poweredByLabel);
		ImageView poweredByImage = (ImageView) mainView.findViewById(R.id.poweredByImage);

		final ImageView companyLogo = (ImageView) mainView.findViewById(R.id.logoImageView);

		// Static captions use labelsColor while the company values use textColor, so captions look
		// different from the data they label.
		staticAddressLabel.setTextColor(Color.parseColor(ColorManager.labelsColor));
		staticPhoneNumberLabel.setTextColor(Color.parseColor(ColorManager.labelsColor));
		staticEmailLabel.setTextColor(Color.parseColor(ColorManager.labelsColor));
		staticWebsiteLabel.setTextColor(Color.parseColor(ColorManager.labelsColor));
		companyNameLabel.setTextColor(Color.parseColor(ColorManager.textColor));
		addressLabel.setTextColor(Color.parseColor(ColorManager.textColor));
		phoneNumberLabel.setTextColor(Color.parseColor(ColorManager.textColor));
		emailLabel.setTextColor(Color.parseColor(ColorManager.textColor));
		websiteLabel.setTextColor(Color.parseColor(ColorManager.textColor));

		staticAddressLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.address));
		staticPhoneNumberLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.phone_number));
		staticEmailLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ui_email));
		staticWebsiteLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.website));

		companyNameLabel.setText(AppSettings.getInstance().CSCompanyName);
		addressLabel.setText(AppSettings.getInstance().CSCompanyAddress);
		// The three numbers are joined with a single backslash between spaces, for example "111 \
		// 222 \ 333".
		phoneNumberLabel.setText(AppSettings.getInstance().CSCompanyPhoneNumber1 + " \\ " + AppSettings.getInstance().CSCompanyPhoneNumber2 + " \\ " + AppSettings.getInstance().CSCompanyPhoneNumber3);
		emailLabel.setText(AppSettings.getInstance().CSCompanyEmail);
		websiteLabel.setText(AppSettings.getInstance().CSCompanyWebsite);

		// The listener may fire after this method returns, which is why companyLogo is final. A
		// null bitmap leaves the layout's default image in place.
		AppSettings.getInstance().getCompanyLogo(new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if(loadedImage != null) {
					companyLogo.setImageBitmap(loadedImage);
				}
			}
		});

		// GONE rather than INVISIBLE, so the hidden credit takes no space in the layout.
		if(AppSettings.getInstance().CSHideDevCredit) {
			poweredByLabel.setVisibility(View.GONE);
			poweredByImage.setVisibility(View.GONE);
		}
		
		return mainView;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_TITLE with the platform Theme makes the dialog fill the screen without a title
		// bar.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
	}
	
	@Override
	public void onStart() {
		super.onStart();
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
