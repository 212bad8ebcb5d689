/*
 * Shows a list of driver ratings in a titleless dialog. The factory method turns the ratings into
 * a JSON string and stores it in the fragment arguments. onCreate reads that string back into a
 * list. onCreateView then binds the list to a ReviewsAdapter in the generic list layout. The order
 * matters: the list must exist before onCreateView builds the adapter, and the framework calls
 * onCreate first.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.adapters.ReviewsAdapter;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.model.DriverRating;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ReviewListDialog extends DialogFragment {

    private static Context context;
    private ArrayList<DriverRating> ratings;
    private ListView listView;

    /**
     * Stores the given context in AppSettings and in the static field before the dialog is built.
     * The ratings are stored under the key "ratings", and onCreate reads them back under that same
     * key.
     */
    static ReviewListDialog newInstance(Context context,ArrayList<DriverRating> ratings) {
        AppSettings.setDefaultContext(context);
        ReviewListDialog.context = context;
        ReviewListDialog dialog = new ReviewListDialog();
        Gson gson = new Gson();

        // Supply the ratings as a JSON argument.
        Bundle args = new Bundle();
        args.putString("ratings", gson.toJson(ratings));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.generic_list_picker, container, false);

        this.listView = (ListView) view.findViewById(R.id.genericListView);
        this.listView.setAdapter(new ReviewsAdapter(getActivity(),ratings));
        ColorDrawable colorDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
        this.listView.setDivider(colorDrawable);
        // The divider is made transparent, and the background is parsed from the ColorManager
        // colour string. Color.parseColor throws IllegalArgumentException for a string it cannot
        // parse.
        this.listView.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Gson gson = new Gson();
        // The TypeToken keeps the generic element type, so Gson builds DriverRating objects
        // instead of generic maps.
        Type type = new TypeToken<ArrayList<DriverRating>>(){}.getType();
        ratings = gson.fromJson(getArguments().getString("ratings"), type);

        // Tablets keep the fragment's current theme, and other devices get the platform base
        // theme; both drop the title.
        if (AppSettings.isTablet) {
            setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        }
        else
        {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
        }
    }
}
