/*
 * Shows one booking's details in a dialog whose view JobViewHandler fills from attachedJob, so the
 * caller must set attachedJob before showing it. The handler's notification receiver is registered
 * while the dialog is resumed and unregistered on pause.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

public class JobDialogFragment extends DialogFragment 
{

	public Booking_Obj attachedJob;
	private JobViewHandler jobViewHandler;
	/**
	 * Another dialog to close once this one's view is created, if set.
	 */
	public DialogFragment toDismiss;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View jobView = inflater.inflate(R.layout.job_layout, container,false);
		jobView.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));
		jobViewHandler = new JobViewHandler(jobView);
		jobViewHandler.updateViewForBooking(attachedJob);
		jobViewHandler.jobDialogFragment = this;
		if(toDismiss != null)
		{
			toDismiss.dismiss();
		}
		return jobView;
	}
	
	@Override
	public void onViewCreated(View view,@Nullable Bundle savedInstanceState) {

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Tablets keep the fragment's current theme; other devices get the full-screen platform
		// theme.
		if(AppSettings.isTablet)
		{
			setStyle(DialogFragment.STYLE_NO_TITLE, this.getTheme());	
		}
		else
		{
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
		}
	}
	
	@Override
	public void onResume()
	{
	   super.onResume();    //optional depending on your needs
	   // The handler exists only after onCreateView has run.
	   if(jobViewHandler != null)
	   jobViewHandler.registerNotificationReceiver(true);
	    
	}
	
	@Override
	public void onPause()
	{
	   super.onPause();    //optional depending on your needs
	   if(jobViewHandler != null)
	   jobViewHandler.registerNotificationReceiver(false);
	    
	}
	
}
