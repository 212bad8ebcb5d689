package driver.insoftdev.androidpassenger.managers;

import de.greenrobot.event.EventBus;
import driver.insoftdev.androidpassenger.model.ServerDistance;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;

import java.util.ArrayList;

/**
 * Posts booking data on the default EventBus. Subscribers register themselves, and delivery is
 * synchronous on the posting thread.
 */
public class EventBusManager {

    public static void postNewBookingData(Object data, int dataType, int dataSource) {
        postNewBookingData(data, dataType, dataSource, false);
    }

    public static void postNewBookingData(Object data, int dataType, int dataSource, boolean automatic) {
        BookingDataHolder holder = new BookingDataHolder();
        holder.data = data;
        holder.dataType = dataType;
        holder.dataSource = dataSource;
        holder.automatic = automatic;
        EventBus.getDefault().post(holder);
    }

    public static void postNewViaStructure(ArrayList<RouteCheckpoint> viaCheckpoints, int dataSource) {
        BookingDataViaStructure structure = new BookingDataViaStructure();
        structure.data = viaCheckpoints;
        structure.dataSource = dataSource;
        EventBus.getDefault().post(structure);
    }

    /**
     * The distance itself is the event; the map managers draw it from onEvent(ServerDistance).
     */
    public static void postNewRoute(ServerDistance serverDistance) {
        EventBus.getDefault().post(serverDistance);
    }

}
