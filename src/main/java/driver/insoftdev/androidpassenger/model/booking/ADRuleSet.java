/*
 * Holds the dispatch parameters of a rule as Gson reads them; ADRule.numberOfLoopsForPickup reads
 * step and the two dispatch offsets.
 */
package driver.insoftdev.androidpassenger.model.booking;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ADRuleSet {

    @Expose
    public String algorithm;

    @Expose
    public Integer limit;

    /**
     * Minutes per dispatch run; ADRule divides the remaining window by it.
     */
    @Expose
    public Integer step;

    @Expose
    public Integer checkIsNearby;

    @Expose
    public Integer checkIsWorking;

    @Expose
    public List<String> sortDriversBy;

    @Expose
    public String allocate;

    @Expose
    public Integer acceptJobTimeout;

    @Expose
    public Integer checkPassengerNumber;

    @Expose
    public List<Integer> carTypeFilter;

    @Expose
    public Integer checkCarTypeRank;

    @Expose
    public Integer checkPapers;

    /**
     * Minutes before pickup when dispatching opens. It must exceed stopDispatchBeforePickupTime,
     * or the window is empty and ADRule returns 0.
     */
    @Expose
    public Integer startDispatchBeforePickupTime;

    @Expose
    public Integer stopDispatchBeforePickupTime;

}
