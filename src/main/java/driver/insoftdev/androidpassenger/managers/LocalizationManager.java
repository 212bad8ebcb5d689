/*
 * Looks up string resources through the app's default context and returns MISSING_STRING when the
 * lookup throws. Two variants upper-case the first letter of the whole text or of each
 * space-separated word.
 */
package driver.insoftdev.androidpassenger.managers;

public class LocalizationManager {

    public static String getLocalizedString(int resourceID) {

        // This fallback is returned when the context is null or the resource ID is unknown,
        // because any exception is swallowed.
        String localizedString = "MISSING_STRING";
        try {
            localizedString = AppSettings.getDefaultContext().getString(resourceID);
        }
        catch (Exception e) {

        }
        return localizedString;
    }

    public static String getLocalizedStringCapitalizedSentence(int resourceID) {
        String localizedString = "MISSING_STRING";
        try {
            localizedString = AppSettings.getDefaultContext().getString(resourceID);
        }
        catch (Exception e) {

        }

        // An empty resource string is returned as is, so substring is never called on nothing;
        // e.g. pick up becomes Pick up.
        return localizedString.isEmpty() ? localizedString : localizedString.substring(0,1).toUpperCase() + localizedString.substring(1);
    }

    public static String getLocalizedStringCapitalized(int resourceID) {

        String localizedString = "MISSING_STRING";
        try {
            String original = AppSettings.getDefaultContext().getString(resourceID);
            StringBuffer res = new StringBuffer();
            // Splitting on single spaces keeps runs of spaces, since each empty piece is appended
            // again with a space; e.g. pick up time becomes Pick Up Time.
            String[] strArr = original.split(" ");
            for (String str : strArr) {
                char[] stringArray = str.trim().toCharArray();
                if (stringArray.length > 0) stringArray[0] = Character.toUpperCase(stringArray[0]);
                str = new String(stringArray);
                res.append(str).append(" ");
            }
            localizedString = res.toString().trim();
        }
        catch (Exception e) {

        }
        return localizedString;

    }

}
