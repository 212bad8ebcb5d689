package driver.insoftdev.androidpassenger.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;

import java.util.ArrayList;

/**
 * The logged-in user's favorite addresses, kept on the device with the user's other defaults.
 */
public class FavoritesManager {

    // --- Singleton

    private static FavoritesManager INSTANCE = new FavoritesManager();

    private FavoritesManager(){
        if(INSTANCE != null){
            throw new IllegalStateException("Already instantiated");
        }
    }

    public static FavoritesManager getInstance(){
        return INSTANCE;
    }

    // --- VARS

    private ArrayList<RouteCheckpoint> favorites = new ArrayList<>();

    // --- METHODS

    /**
     * Replaces the held list with the current user's stored favorites, at most
     * CSMaxFavoriteAddressesLocal of them. Nothing stored, or unreadable data, gives an empty list.
     */
    public void loadFavorites() {
        ArrayList<RouteCheckpoint> loaded = null;
        String savedFavorites = DefaultsManager.readUserStringFromFile("CSDefaultFavoriteAddresses");
        if (savedFavorites != null) {
            try {
                loaded = new Gson().fromJson(savedFavorites, new TypeToken<ArrayList<RouteCheckpoint>>(){}.getType());
            } catch (Exception e) {
                loaded = null;
            }
        }
        if (loaded == null)
            loaded = new ArrayList<>();

        int maxFavorites = AppSettings.getInstance().CSMaxFavoriteAddressesLocal;
        while (loaded.size() > maxFavorites)
            loaded.remove(loaded.size() - 1);

        favorites = loaded;
    }

}
