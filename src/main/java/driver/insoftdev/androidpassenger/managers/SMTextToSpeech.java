package driver.insoftdev.androidpassenger.managers;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

/**
 * Reads messages aloud. The engine starts on the first message; messages given before it is
 * ready are spoken once it is. If no engine can be started, messages are dropped.
 */
public class SMTextToSpeech {

    private static TextToSpeech textToSpeech;
    private static boolean ready = false;
    private static final ArrayList<String> pendingMessages = new ArrayList<>();

    public static synchronized void say(String message) {
        if (message == null || message.equals(""))
            return;

        if (ready) {
            speak(message);
            return;
        }

        pendingMessages.add(message);
        if (textToSpeech == null) {
            Context context = AppSettings.getDefaultContext();
            if (context == null)
                return;
            try {
                textToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        onEngineInit(status);
                    }
                });
            } catch (Exception e) {
                textToSpeech = null;
                pendingMessages.clear();
            }
        }
    }

    private static synchronized void onEngineInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ready = true;
            for (String message : pendingMessages)
                speak(message);
        } else {
            // A later message tries to start the engine again.
            textToSpeech = null;
        }
        pendingMessages.clear();
    }

    private static void speak(String message) {
        try {
            textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null);
        } catch (Exception e) {
            // Speech is an extra to the shown message; a failing engine must not break it.
        }
    }

}
