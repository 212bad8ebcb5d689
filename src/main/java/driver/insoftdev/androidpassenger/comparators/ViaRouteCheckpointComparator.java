package driver.insoftdev.androidpassenger.comparators;

import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;

import java.util.Comparator;

public class ViaRouteCheckpointComparator implements Comparator<RouteCheckpoint> {
    @Override
    public int compare(RouteCheckpoint checkpoint1, RouteCheckpoint checkpoint2) {
        // Sorts ascending by via index. A copied checkpoint has a null index and counts as -1,
        // the default of a checkpoint that was never placed as a via.
        int index1 = checkpoint1.index != null ? checkpoint1.index : -1;
        int index2 = checkpoint2.index != null ? checkpoint2.index : -1;
        return index1 < index2 ? -1 : (index1 == index2 ? 0 : 1);
    }
}
