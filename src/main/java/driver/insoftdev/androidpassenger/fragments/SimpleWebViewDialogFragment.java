/*
 * Builds its view in code: a RelativeLayout holding one WebView that loads htmlStringToLoad with
 * documentsURL as its base, so relative images and links in the HTML resolve against that address.
 * Callers set the public fields before the fragment is created. onCreate picks the style from
 * isFullScreen, and onCreateView reads the HTML.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

/**
 * Dialog that shows an HTML string in a WebView. It is full screen unless isFullScreen is cleared
 * before showing. dismissBlock, when set, runs once when the dialog is dismissed.
 */
public class SimpleWebViewDialogFragment extends DialogFragment {
	public String htmlStringToLoad;
	public boolean isFullScreen = true;
	public SQResult dismissBlock;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout mainLayout = new RelativeLayout(AppSettings.getDefaultContext());
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		WebView webView = new WebView(AppSettings.getDefaultContext());

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// Links stay inside this WebView
		webView.setWebViewClient(new WebViewClient());

		// A null string loads an empty page. The null history URL means no page address is
		// recorded for this content.
		webView.loadDataWithBaseURL(AppSettings.documentsURL(), htmlStringToLoad != null ? htmlStringToLoad : "", "text/html", "UTF-8", null);

		mainLayout.addView(webView, viewParams);

		return mainLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is read only here, so changing isFullScreen after the fragment is created does
		// not change its style.
		if (isFullScreen)
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
		else
			setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissBlock != null) {
			// The field is cleared before the block runs, so a second dismissal, or one triggered
			// from inside the block, does not run it again.
			SQResult block = dismissBlock;
			dismissBlock = null;
			block.onComplete();
		}
	}
}
