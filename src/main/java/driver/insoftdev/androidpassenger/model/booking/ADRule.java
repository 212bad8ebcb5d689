/*
 * Describes one company dispatch rule as Gson reads it, and works out from its rule set how many
 * dispatch loops still fit before a given pickup.
 */
package driver.insoftdev.androidpassenger.model.booking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ADRule {

    @Expose
    @SerializedName("id")
    public String id_rule;

    @Expose
    public String start;

    @Expose
    public String stop;

    @Expose
    public String week_day;

    @Expose
    public String enabled;

    @Expose
    public String id_company;

    @Expose
    public ADRuleSet rules;

    /**
     * Counts the whole steps left between now and the close of the dispatch window. It returns 0
     * outside the window, including exactly at either edge. Example: pickup at 12:00, start 30,
     * stop 5, step 2 and now 11:40 leave 15 minutes, which is 7.5 steps, so 7.
     */
    public int numberOfLoopsForPickup(Date pickupDate){
        Date allocationStartDate = new Date(pickupDate.getTime() - rules.startDispatchBeforePickupTime * 60 * 1000);
        Date allocationStopDate = new Date(pickupDate.getTime() - rules.stopDispatchBeforePickupTime*60*1000);
        int numberOfLoops = 0;
        Date currentDate = new Date();
        if (currentDate.compareTo(allocationStartDate) > 0 && currentDate.compareTo(allocationStopDate) < 0) {
            double maxAllocationTimeInMinutes = ((double)( allocationStopDate.getTime() - currentDate.getTime()))/(60*1000);
                double numberOfAdRuns = maxAllocationTimeInMinutes / rules.step;
                numberOfLoops =  (int) Math.floor(numberOfAdRuns);
        }
        return numberOfLoops;
    }

}
