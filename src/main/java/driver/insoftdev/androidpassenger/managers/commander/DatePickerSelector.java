/*
 * Shows a date picker dialog, preset to today, on the default activity's UI thread and reports the
 * picked date through caller-supplied callbacks. The positive button sends a map with the year,
 * the 0-based month and the day of month to positiveCallback. The negative button sends null to
 * negativeCallback. Both buttons then hide the dialog. The completion given to display fires as
 * soon as the dialog is shown (SQError.NoErr), or with the exception's message if building it
 * throws, so it never carries the user's choice.
 */
package driver.insoftdev.androidpassenger.managers.commander;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Date picker
 *
 */
public class DatePickerSelector implements UIMessage
{
	/**
	 * The empty string means "no custom title": display sets a title only when this differs from
	 * "".
	 */
	String title = "";
	MapCallback positiveCallback;
	MapCallback negativeCallback;
	
	public DatePickerSelector(MapCallback positiveCallback, MapCallback negativeCallback)
	{
		this.positiveCallback = positiveCallback;
		this.negativeCallback = negativeCallback;
		title = "";
	}
	public DatePickerSelector(String title, MapCallback positiveCallback, MapCallback negativeCallback)
	{
		this.positiveCallback = positiveCallback;
		this.negativeCallback = negativeCallback;
		this.title = title;
	}
	
	@Override
	public void display(final Context context, final MapCallback completion) 
	{
		// The dialog is built inside runOnUiThread, so display returns before the dialog exists.
		AppSettings.getDefaultActivity().runOnUiThread(new Runnable()
		{
		@Override
		public void run() 
		{
		try
		{
			Calendar c = Calendar.getInstance();
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DATE);
			
			// No date-set listener is passed; the custom buttons read the date back from the
			// picker. Months are 0-based both from Calendar and from the picker, so March is
			// stored as 2 under MapKeyDateMonth.
			final DatePickerDialog dpd = new DatePickerDialog(context, null, mYear, mMonth, mDay);
			dpd.setButton(DatePickerDialog.BUTTON_POSITIVE, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), new DialogInterface.OnClickListener() 
			{
			   @Override
			   public void onClick(DialogInterface dialog, int which) 
			   {
					if(which == DatePickerDialog.BUTTON_POSITIVE) 
			        {
						Map resultMap = new HashMap();
						resultMap.put("MapKeyDateYear", dpd.getDatePicker().getYear());
						resultMap.put("MapKeyDateMonth", dpd.getDatePicker().getMonth());
						resultMap.put("MapKeyDateDay", dpd.getDatePicker().getDayOfMonth());
						
						if(DatePickerSelector.this.positiveCallback != null)
			        		DatePickerSelector.this.positiveCallback.onComplete(SQError.NoErr, resultMap);
			        	dpd.hide();
			        }
			    }
			});
			dpd.setButton(DatePickerDialog.BUTTON_NEGATIVE, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel), new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			  if(which == DatePickerDialog.BUTTON_NEGATIVE) 
			  {
				  if(DatePickerSelector.this.negativeCallback != null)
						DatePickerSelector.this.negativeCallback.onComplete(SQError.NoErr, null);
				dpd.hide();
			  }
			}
			});
			
			if(!DatePickerSelector.this.title.equals(""))
				dpd.setTitle(title);
			
			// Back cannot dismiss the dialog, so it ends through one of the two buttons and one of
			// the two callbacks runs.
			dpd.setCancelable(false);
			dpd.show();
			
			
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
