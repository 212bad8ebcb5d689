package driver.insoftdev.androidpassenger.interfaces;

import java.util.List;

/**
 * Callback receiving a selected title and a list of field strings.
 */
public interface MultiDialogCallback {
    void onComplete(String selectedTitle, List<String> fieldsData);
}
