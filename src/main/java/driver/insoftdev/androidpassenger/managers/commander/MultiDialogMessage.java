/*
 * Shows a non-cancelable alert dialog with one single-line text field per entry in
 * inputFieldsNames and returns the fields' text to a MultiDialogCallback. Settings come from the
 * constructor or the chainable setters, which only store values until display builds the dialog on
 * the default activity's UI thread. Each field shows its name as a hint, is prefilled from
 * inputFieldsData at the same position, and is masked when its name equals the localized password
 * string. The positive button passes positiveTitle plus every field's text, in order, to the
 * callback. The negative button passes negativeTitle with the list that was emptied at display
 * time. The completion only reports whether the dialog was shown.
 */
package driver.insoftdev.androidpassenger.managers.commander;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.MultiDialogCallback;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;
import java.util.List;

/**
 * Message with input fields and more customizable settings (for example, setTitle(), setCallback() etc.)
 *
 */
public class MultiDialogMessage implements UIMessage
{
	/**
	 * Cleared at the start of each display and refilled with one EditText per name, in name order.
	 */
	List<EditText> inputFields = new ArrayList<EditText>();
	/**
	 * Holds prefill values before display. Display then replaces it with a new empty list, which a
	 * positive press fills with the entered text.
	 */
	List<String> inputFieldsData = new ArrayList<String>();
	String title;
	String positiveTitle;
	String negativeTitle;
	List<String> inputFieldsNames;
	MultiDialogCallback callback;
	String message;
	
	public MultiDialogMessage()
	{
		
	}
	
	public MultiDialogMessage(String title, String message, String positiveTitle, String negativeTitle, List inputFields, MultiDialogCallback callback)
	{
		this.title = title;
		this.positiveTitle = positiveTitle;
		this.negativeTitle = negativeTitle;
		this.callback = callback;
		this.message = message;
		inputFieldsNames = inputFields;
	}
	
	public MultiDialogMessage setTitle(String title)
	{
		this.title = title;
		return this;
	}
	
	public MultiDialogMessage setMessage(String message)
	{
		this.message = message;
		return this;
	}
	
	public MultiDialogMessage setPositiveButtonTitle(String title)
	{
		this.positiveTitle = title;
		return this;
	}
	
	public MultiDialogMessage setNegativeButtonTitle(String title)
	{
		this.negativeTitle = title;
		return this;
	}
	
	public MultiDialogMessage setCallback(MultiDialogCallback callback)
	{
		this.callback = callback;
		return this;
	}
	
	public MultiDialogMessage setInputFieldsNames(List<String> inputFields)
	{
		this.inputFieldsNames = inputFields;
		return this;
	}
	
	public MultiDialogMessage setInputFieldsData(List<String> inputFieldsData)
	{
		this.inputFieldsData = inputFieldsData;
		return this;
	}
	
	@Override
	public void display(final Context context, final MapCallback completion) 
	{
		AppSettings.getDefaultActivity().runOnUiThread(new Runnable()
		{
		@Override
		public void run() 
		{
		LinearLayout linearLayout = null;
		// Cleared first so a repeated display does not keep EditTexts from an earlier dialog.
		MultiDialogMessage.this.inputFields.clear();
		// With null or empty names, linearLayout stays null, no view is attached, and the dialog
		// shows only the title, the message and the buttons.
		if(MultiDialogMessage.this.inputFieldsNames != null && MultiDialogMessage.this.inputFieldsNames.size() > 0)
		{
			linearLayout = new LinearLayout(AppSettings.getDefaultContext());
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			
			View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() 
			{
			    @Override
			    public void onFocusChange(final View v, boolean hasFocus) 
			    {
			        if (hasFocus) 
			        {
			        	// Posting moves the showSoftInput call into a later message on the view's
			        	// thread, outside the focus callback.
			        	v.post(new Runnable()
			            {
			            @Override
			            public void run() 
			            {
			                InputMethodManager inputMethodManager=(InputMethodManager) AppSettings.getDefaultContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			                inputMethodManager.showSoftInput(v, 0);
			            }
			            });
			        }
			    }
			};

			for(String inputName :MultiDialogMessage.this.inputFieldsNames)
			{
				EditText editText = new EditText(AppSettings.getDefaultContext());
				
				editText.setFocusable(true);
				editText.setClickable(true);
				editText.setFocusableInTouchMode(true);
				editText.setSelectAllOnFocus(true);
				editText.setSingleLine(true);
				editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				editText.setOnFocusChangeListener(onFocusChangeListener);
				
				editText.setHint(inputName);
				
				// The prefill index comes from indexOf, so duplicate names all take the value at
				// the first match. For example, names [User, Password] with data [bob] fill User
				// with bob and leave Password empty.
				if(MultiDialogMessage.this.inputFieldsData != null && MultiDialogMessage.this.inputFieldsData.size() > MultiDialogMessage.this.inputFieldsNames.indexOf(inputName))
					editText.setText(MultiDialogMessage.this.inputFieldsData.get(MultiDialogMessage.this.inputFieldsNames.indexOf(inputName)));
					
				
				// Masking needs exact equality with the localized capitalized password string; any
				// other name stays plain text.
				if(inputName.equals(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.password)))
					editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					
				linearLayout.addView(editText);
				linearLayout.setPadding(Utilities.getPixelsFromDP(10), Utilities.getPixelsFromDP(10), Utilities.getPixelsFromDP(10), Utilities.getPixelsFromDP(10));
				inputFields.add(editText);
			}
				
		}
		
		try
		{
			// The prefill values are already copied into the fields above. After a positive press
			// this list holds the entered text, so the next display prefills from that text.
			MultiDialogMessage.this.inputFieldsData = new ArrayList<String>();
					
			AlertDialog.Builder builder  = new AlertDialog.Builder(context);
			builder = builder.setTitle(MultiDialogMessage.this.title).setMessage(MultiDialogMessage.this.message).setCancelable(false)
					.setPositiveButton(MultiDialogMessage.this.positiveTitle,new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog, int id) 
					{
						// Text is gathered in field order, so entry i of the list belongs to name
						// i.
						for(EditText editText : inputFields)
							inputFieldsData.add(editText.getText().toString());
						
						// The keyboard is hidden through the first field's window token, since all
						// the fields sit in the one dialog window.
						if(MultiDialogMessage.this.inputFieldsData.size() > 0)
						{
							InputMethodManager imm = (InputMethodManager)AppSettings.getDefaultContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(MultiDialogMessage.this.inputFields.get(0).getWindowToken(), 0);
						}
						
						if(MultiDialogMessage.this.callback != null)
							MultiDialogMessage.this.callback.onComplete(MultiDialogMessage.this.positiveTitle,MultiDialogMessage.this.inputFieldsData);
					}
					});
			
			if(MultiDialogMessage.this.negativeTitle != null)
				builder = builder.setNegativeButton(MultiDialogMessage.this.negativeTitle ,new DialogInterface.OnClickListener() 
				{
				public void onClick(DialogInterface dialog, int id) 
				{
					// This checks inputFields rather than the collected data, because the data
					// list is still empty on the negative path.
					if(MultiDialogMessage.this.inputFields.size() > 0)
					{
						InputMethodManager imm = (InputMethodManager)AppSettings.getDefaultContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(MultiDialogMessage.this.inputFields.get(0).getWindowToken(), 0);
					}
					
					if(MultiDialogMessage.this.callback != null)
						MultiDialogMessage.this.callback.onComplete(MultiDialogMessage.this.negativeTitle,MultiDialogMessage.this.inputFieldsData);
				}
				});
			
			if(linearLayout != null)
				builder = builder.setView(linearLayout);
			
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
