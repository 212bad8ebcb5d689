/*
 * Builds and shows a non-cancelable alert dialog on the default activity's UI thread, with a
 * title, a message and a positive button, plus a negative button only when negativeTitle is
 * non-null. Each button press calls the matching SQResult callback with no arguments, if that
 * callback is set. The completion given to display reports SQError.NoErr once the dialog is shown,
 * or the exception's localized message if building it throws.
 */
package driver.insoftdev.androidpassenger.managers.commander;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

/**
 * A general message dialog
 *
 */
public class DialogMessage implements UIMessage
{
	String title;
	String positiveTitle;
	String negativeTitle;
	SQResult positiveCallback;
	SQResult negativeCallback;
	String message;
	
	/**
	 * This constructor leaves the message as an empty string. The other constructor takes the
	 * message as its second argument.
	 */
	public DialogMessage(String title, String positiveTitle, String negativeTitle, SQResult positiveCallback, SQResult negativeCallback)
	{
		this.title = title;
		this.positiveTitle = positiveTitle;
		this.negativeTitle = negativeTitle;
		this.positiveCallback = positiveCallback;
		this.negativeCallback = negativeCallback;
		
		message = "";
	}
	
	public DialogMessage(String title, String message, String positiveTitle, String negativeTitle, SQResult positiveCallback, SQResult negativeCallback)
	{
		this.title = title;
		this.positiveTitle = positiveTitle;
		this.negativeTitle = negativeTitle;
		this.positiveCallback = positiveCallback;
		this.negativeCallback = negativeCallback;
		this.message =  message;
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
			AlertDialog.Builder builder  = new AlertDialog.Builder(context);
			builder = builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(positiveTitle,new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog, int id) 
					{
						if(positiveCallback != null)
							positiveCallback.onComplete();
					}
					});
			
			// With a null negativeTitle no negative button is added, so the positive button is the
			// only way to close this non-cancelable dialog.
			if(negativeTitle != null)
				builder = builder.setNegativeButton(negativeTitle ,new DialogInterface.OnClickListener() 
				{
				public void onClick(DialogInterface dialog, int id) 
				{
					if(negativeCallback != null)
						negativeCallback.onComplete();
				}
				});
			
			AlertDialog alert = builder.create();
			alert.show();
			
			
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
