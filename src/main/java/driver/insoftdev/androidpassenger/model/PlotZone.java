/*
 * Serializable data holder for a named zone, its queue and its boundary as a list of server
 * coordinates, with order_number starting at "0".
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;

import java.io.Serializable;
import java.util.ArrayList;

public class PlotZone implements Serializable {

    @Expose
    public String id_plot_zone;

    @Expose
    public String id_company;

    @Expose
    public String order_number = "0";

    /**
     * Resolved through LocalizationManager each time a PlotZone is created, so the default is the
     * localized "unknown" text for whatever language is active then.
     */
    @Expose
    public String name = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unknown);

    @Expose
    public String zone = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unknown);

    @Expose
    public String queue;

    /**
     * Each point holds lat and lng as Strings, and the list stays null until set.
     */
    @Expose
    public ArrayList<ServerCoord> coordinates;


}
