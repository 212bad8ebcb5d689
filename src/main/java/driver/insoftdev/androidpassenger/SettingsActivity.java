/*
 * Shows the app's preference screen through a fragment that fills the version, language and
 * auto-tracking entries from R.xml.preferences. The activity registers itself as AppSettings'
 * default context and activity before committing the fragment, and the fragment uses that context
 * for package info and the language picker. Languages are stored as short codes and matched to
 * display names by index across two parallel lists. AppSettings local variables are synced
 * whenever the fragment resumes or pauses.
 */
package driver.insoftdev.androidpassenger;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;
import java.util.Map;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Display names, kept in the same order as availableLanguagesShort. Index i in both lists is
     * the same language, and index 0 is the system default in each.
     */
    public static ArrayList<String> availableLanguages = new ArrayList<String>() {{
        add(DefaultsManager.CSLanguageSysDefault);
        add(DefaultsManager.CSLanguageEnglish);
        add(DefaultsManager.CSLanguageChinese);
        add(DefaultsManager.CSLanguageSpanish);
    }};

    /**
     * Short codes stored in the file "CSAppLanguage". For example, "zh" sits at index 2, so the
     * title shows availableLanguages.get(2), which is CSLanguageChinese.
     */
    public static ArrayList<String> availableLanguagesShort = new ArrayList<String>() {{
        add(DefaultsManager.CSLanguageSysDefault);
        add("en");
        add("zh");
        add("es");
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the fragment is committed, because the fragment reads
        // AppSettings.getDefaultContext().
        AppSettings.setDefaultContext(this);
        AppSettings.setDefaultActivity(this);

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new MyPreferenceFragment())
                .commit();
    }


    public static class MyPreferenceFragment extends PreferenceFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Gives the preference list a white background.
            view.setBackgroundColor(Color.WHITE);

            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            getPreferenceScreen().getSharedPreferences();
            final Preference versionPref = findPreference("preference_key_version");
            final Preference languagePref = findPreference("preference_key_language");
            final Preference autoTrackingPref = findPreference("preference_key_auto_tracking");

            try {
                // Titles the version entry with versionName, or with "N\A" if the package lookup
                // throws.
                PackageInfo pInfo = AppSettings.getDefaultContext().getPackageManager().getPackageInfo(AppSettings.getDefaultContext().getPackageName(), 0);
                versionPref.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.version) + " : " + pInfo.versionName);
            } catch (Exception e) {
                versionPref.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.version) + " : N\\A");
            }

            String shortLang = DefaultsManager.readStringFromFile("CSAppLanguage");

            // A missing, empty or unknown code sets the title to the bare system-default value,
            // without the "Language : " prefix used when a code matches.
            if (shortLang != null && !shortLang.equals("") && availableLanguagesShort.contains(shortLang)) {
                String language = availableLanguages.get(availableLanguagesShort.indexOf(shortLang));
                languagePref.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.language) + " : " + language);
            } else {
                languagePref.setTitle(DefaultsManager.CSLanguageSysDefault);
            }

            languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    GlobalNotifier.displayListPicker(AppSettings.getDefaultContext(), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.language), availableLanguages, new MapCallback() {
                        @Override
                        public void onComplete(String errorString, Map resultMap) {
                            if (errorString.equals(SQError.NoErr)) {
                                // The picker returns the chosen index under "MapKeyIndex". Only
                                // indexes inside the list are applied: the short code is saved,
                                // the title and AccountManager.newLanguage are updated, and the
                                // user is told the change applies after logging in again.
                                Integer selectedIndex = (Integer) resultMap.get("MapKeyIndex");
                                if (selectedIndex < availableLanguages.size() && selectedIndex >= 0) {
                                    DefaultsManager.writeStringToFile(availableLanguagesShort.get(selectedIndex), "CSAppLanguage");
                                    languagePref.setTitle(availableLanguages.get(selectedIndex));
                                    AccountManager.getInstance().newLanguage = availableLanguagesShort.get(selectedIndex);
                                    GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.language), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.changes_applied_after_relog), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), null);
                                }
                            }
                        }
                    });
                    return false;
                }
            });

            autoTrackingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Copies the checkbox's state into AppSettings.CSAutoTracking when the entry
                    // is clicked.
                    AppSettings.CSAutoTracking = ((CheckBoxPreference) preference).isChecked();
                    return false;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Syncing on both resume and pause brings AppSettings in line with the preferences
            // when the screen opens and when it is left.
            AppSettings.syncLocalSettingsVariables();
        }

        @Override
        public void onPause() {
            super.onPause();
            AppSettings.syncLocalSettingsVariables();
        }

    }

}
