/*
 * Wraps any UIMessage as a Command, so executing the command displays that message with the given
 * context and completion.
 */
package driver.insoftdev.androidpassenger.managers.commander;

import android.content.Context;

import driver.insoftdev.androidpassenger.interfaces.MapCallback;

public class UICommand implements Command {
    UIMessage message;

    public UICommand(UIMessage newMessage) {
        this.message = newMessage;
    }

    public void execute(Context context, MapCallback completion){
        message.display(context, completion);
    }
}
