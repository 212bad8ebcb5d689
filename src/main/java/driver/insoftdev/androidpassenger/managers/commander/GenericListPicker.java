/*
 * Shows a list of titles, with optional subtitles, in a dialog built from the generic_list_picker
 * layout with a centred custom title, on the default activity's UI thread. Tapping a row calls
 * selectionCallback with a map holding the row index under MapKeyIndex and its title under
 * MapKeyTitle. The dialog is dismissed first when dismissOnClick is set. A Back key on the list
 * calls selectionCallback with a localized cancel message and no map. The completion given to
 * display only reports whether the dialog was shown: SQError.NoErr, or the exception's message.
 */
package driver.insoftdev.androidpassenger.managers.commander;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.adapters.GenericPickerAdapter;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A list picker
 *
 */
public class GenericListPicker implements UIMessage
{
	String title;
	String message;
	MapCallback selectionCallback;
	ArrayList<String> titles;
	ArrayList<String> subtitles;
	boolean dismissOnClick = true;
	
	String positiveTitle;
	String negativeTitle;
	
	/**
	 * This constructor passes dismissOnClick as false, overriding the field's default of true, so
	 * the dialog stays open after a row is tapped.
	 */
	public GenericListPicker(String title, ArrayList<String> titles, MapCallback selectionCallback)
	{
		this(title,null ,titles, null,false,selectionCallback);
	}
	public GenericListPicker(String title, ArrayList<String> titles,ArrayList<String> subtitles, boolean dismissOnClick, MapCallback selectionCallback)
	{
		this(title,null ,titles, subtitles,dismissOnClick,selectionCallback);
	}
	public GenericListPicker(String title,String message, ArrayList<String> titles,ArrayList<String> subtitles, boolean dismissOnClick, MapCallback selectionCallback)
	{
		this.dismissOnClick = dismissOnClick;
		this.title = title;
		this.subtitles = subtitles;
		this.selectionCallback = selectionCallback;
		this.titles = titles;
		this.message = message;
	}
	
	@Override
	public void display(final Context context, final MapCallback completion) 
	{
		AppSettings.getDefaultActivity().runOnUiThread(new Runnable()
		{
		@Override
		public void run() 
		{
		try
		{
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			
			// Create a TextView programmatically for the title
			View convertView = AppSettings.getDefaultActivity().getLayoutInflater().inflate(R.layout.generic_list_picker, null);
			TextView titleTextView =  new TextView(AppSettings.getDefaultActivity());
			TextView messageTextView =  (TextView)convertView.findViewById(R.id.messageTextView);
			
			// A null message removes the message view entirely (GONE) rather than leaving an empty
			// line.
			if(message != null)
				messageTextView.setText(message);
			else
				messageTextView.setVisibility(View.GONE);
			
			titleTextView.setText(title);
			titleTextView.setPadding(10, 10, 10, 10);
			titleTextView.setGravity(Gravity.CENTER);
			titleTextView.setTextSize(20);
			
			// Set dialog properties
			alertDialog.setView(convertView);
			alertDialog.setCustomTitle(titleTextView);
			
			
			final AlertDialog dialog = alertDialog.create();
			// A touch outside the dialog does not close it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			
			// The list is wired up after show(). convertView is the same view handed to setView,
			// so this lookup reaches the displayed list.
			ListView genericListView = (ListView)convertView.findViewById(R.id.genericListView);
			
			// Set up list adapter for the list view
			GenericPickerAdapter pickerAdapter = new GenericPickerAdapter(context, GenericListPicker.this.titles, GenericListPicker.this.subtitles);
			genericListView.setAdapter(pickerAdapter);
			
			genericListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt,long mylng) 
			{
				// Dismiss dialog if it was set to be dismissed upon selection
				if(dialog != null && GenericListPicker.this.dismissOnClick)
					dialog.dismiss();
				
				// Put index into map and return it in callback
				Map someMap = new HashMap();
				someMap.put("MapKeyIndex", myItemInt);
				// The row position picks the title. For example, tapping the third row sends
				// MapKeyIndex 2 and titles.get(2).
				someMap.put("MapKeyTitle", GenericListPicker.this.titles.get(myItemInt));
				GenericListPicker.this.selectionCallback.onComplete(SQError.NoErr, someMap);
			}
			});
			
			genericListView.setOnKeyListener(new View.OnKeyListener() 
			{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
			    // Only Back reports a cancellation. The dismiss below runs for every key event the
			    // list receives, and returning true consumes the event.
			    if (keyCode == android.view.KeyEvent.KEYCODE_BACK) 
			    {
			    	selectionCallback.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence( R.string.you_canceled )+ "!",null);
			    }
			    
				dialog.dismiss(); // Close dialog
				return true;
			}
			});

			if(completion != null)
				completion.onComplete(SQError.NoErr, null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if(completion != null)
				completion.onComplete(ex.getLocalizedMessage(), null);
		}
			
		}
		});
	}
	
}
