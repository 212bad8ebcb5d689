package driver.insoftdev.androidpassenger.managers;

/**
 * One change of booking form data, posted on the EventBus.
 * dataType says what data holds (see BookingManager.setBookingDataFromNotification): 0 to 2 a
 * RouteCheckpoint, 3 and 14 a String, 4 to 7 a Date, 8 a CarType, 10 a LuggageHolder, 12 a
 * PassengersHolder, 13 nothing. dataSource: 0 the booking form, 1 the map.
 * automatic marks a timed refresh rather than a user change.
 */
public class BookingDataHolder {

    public Object data;

    public int dataType;

    public int dataSource;

    public boolean automatic;

}
