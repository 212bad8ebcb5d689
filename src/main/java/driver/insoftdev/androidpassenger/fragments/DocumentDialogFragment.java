/*
 * Displays a company document in a full-screen dialog that holds a WebView, with a download button
 * in the bottom-left corner that saves the same file to storage. The caller must set the public
 * document field before the view is created, because onCreateView reads its extension and path at
 * once. PDFs are shown through the Google Docs viewer, and other files load directly from the
 * documents URL. Saving disables the button and shows a progress dialog until
 * Utilities.writeFileToStorage reports back.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.CompanyDocument;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.Map;

public class DocumentDialogFragment extends DialogFragment {
	public CompanyDocument document;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout mainLayout = new RelativeLayout(AppSettings.getDefaultContext());
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		WebView webView = new WebView(AppSettings.getDefaultContext());  
		
		// The views are built in code on the default context; JavaScript, the wide viewport and
		// overview mode let pages scale to fit the screen.
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		webView.setWebViewClient(new WebViewClient());  
		
		// The extension is lowercased, so "PDF" and "pdf" both take the viewer path. The full
		// document URL is encoded and passed whole as the viewer's url parameter.
		if(document.extension.toLowerCase().equals("pdf")) {
			String myPdfUrl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(AppSettings.documentsURL() + document.path);
			webView.loadUrl(myPdfUrl);	
		}else {
			webView.loadUrl(AppSettings.documentsURL() + document.path); 
		}

		mainLayout.addView(webView, viewParams);

		RelativeLayout.LayoutParams viewParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		viewParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		viewParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

		final ImageButton button = new ImageButton(AppSettings.getDefaultContext());
		button.setImageResource(R.drawable.download_icon);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setTag(Utilities.getNextViewID());
		button.setId(Utilities.getNextViewID());
		button.setColorFilter(Color.parseColor(ColorManager.controlsColor), PorterDuff.Mode.SRC_ATOP);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title and message given here are placeholders that the next two lines
				// replace with localized text; the final true makes the progress indeterminate.
				final ProgressDialog progress = ProgressDialog.show(AppSettings.getDefaultContext(), "dialog title", "dialog message", true);
				progress.setTitle(LocalizationManager.getLocalizedString(R.string.saving_file) + "..");
				progress.setMessage(LocalizationManager.getLocalizedString(R.string.please_wait) + "..");

				// The button is disabled and greyed while saving so a second tap cannot start
				// another write. The callback restores both whatever the outcome.
				button.setEnabled(false);
				button.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

				String fileURL = AppSettings.documentsURL() + document.path;
				Utilities.writeFileToStorage(fileURL, new MapCallback() {
					@Override
					public void onComplete(String errorString, Map resultMap) {
						button.setEnabled(true);
						button.setColorFilter(Color.parseColor(ColorManager.controlsColor), PorterDuff.Mode.SRC_ATOP);
						progress.dismiss();

						// Both outcomes show an info message; on failure it is the error string
						// itself.
						if (errorString.equals(SQError.NoErr)) {
							GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedString(R.string.file_saved_successfully));
						} else
							GlobalNotifier.displayInfoMessage(errorString);
					}
				});
			}
		});
		
		mainLayout.addView(button, viewParams2);
		
		return mainLayout;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_TITLE with the platform Theme makes the document dialog fill the screen without
		// a title bar.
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
