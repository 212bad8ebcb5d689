/*
 * Defines something that can show itself using a context and report when it is done through a
 * MapCallback.
 */
package driver.insoftdev.androidpassenger.managers.commander;

import android.content.Context;

import driver.insoftdev.androidpassenger.interfaces.MapCallback;

public interface UIMessage {
    public void display(Context context, MapCallback completion);
}
