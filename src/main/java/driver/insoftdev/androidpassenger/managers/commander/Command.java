package driver.insoftdev.androidpassenger.managers.commander;

import android.content.Context;

import driver.insoftdev.androidpassenger.interfaces.MapCallback;

/**
 * Each implementation does its work inside execute and reports back through the completion
 * callback.
 */
public interface Command 
{
	/**
	 * By implementing this method you'll make a direct call to the desired place
	 * eg. setText("Hello World")
	 * @param context Context of the view
	 * @param completion MapCallback function called after this command's execution
	 */
	public void execute(Context context, MapCallback completion);
}
