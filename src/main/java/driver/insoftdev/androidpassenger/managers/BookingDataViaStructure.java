package driver.insoftdev.androidpassenger.managers;

/**
 * The whole list of via checkpoints after a reorder, posted on the EventBus. data holds an
 * ArrayList<RouteCheckpoint>.
 * It is not a BookingDataHolder: EventBus also hands an event to subscribers of its
 * superclasses, and those would read the list as a single checkpoint.
 */
public class BookingDataViaStructure {

    public Object data;

    public int dataSource;

}
