package driver.insoftdev.androidpassenger.managers.automaticDispatch;

/**
 * This class holds additional details about the driver if the automatic dispatch is run, distance, total distance today, total bookings
 * price today and number of bookings today
 *
 */
public class ADDriverDetails {
    /**
     * All values are kept as strings, so callers must parse them before doing arithmetic.
     */
    public String distance;
    public String total_distance_today;
    public String number_of_bookings_today;
    public String total_bookings_price_today;
    public String id_driver_to_car;
}
