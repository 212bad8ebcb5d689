/*
 * Fetches the signed-in client's bookings a page at a time, filtered by a group of statuses. Each
 * public getter builds its own list of CSBookingStatus values and hands it, with the offset and
 * count, to getBookings. getBookings starts one SQGetBookings request and, once it completes,
 * passes that request's bookings and error string to the caller's callback.
 */
package driver.insoftdev.androidpassenger.managers;

import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBookings;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;

public class HistoryManager {

    /**
     * The allocated group covers five statuses, Allocated through POB; offset and count go to the
     * server unchanged for paging.
     */
    public static void getAllocatedBookings(int offset, int count, final ObjectCallback completionBlock) {
        ArrayList statuses = new ArrayList<String>();
        statuses.add(CSBookingStatus.Allocated);
        statuses.add(CSBookingStatus.Confirmed);
        statuses.add(CSBookingStatus.DOW);
        statuses.add(CSBookingStatus.DAP);
        statuses.add(CSBookingStatus.POB);

        getBookings(offset, count, statuses, completionBlock);
    }

    public static void getUnallocatedBookings(int offset, int count, final ObjectCallback completionBlock) {
        ArrayList statuses = new ArrayList<String>();
        statuses.add(CSBookingStatus.Unallocated);

        getBookings(offset, count, statuses, completionBlock);
    }

    /**
     * Finished history puts Done and Cancelled bookings in one list.
     */
    public static void getDoneBookings(int offset, int count, final ObjectCallback completionBlock) {
        ArrayList statuses = new ArrayList<String>();
        statuses.add(CSBookingStatus.Done);
        statuses.add(CSBookingStatus.Cancelled);

        getBookings(offset, count, statuses, completionBlock);
    }

    public static void getBookings(int offset, int count, ArrayList states, final ObjectCallback completionBlock) {

        final SQGetBookings request = new SQGetBookings(AppSettings.getDefaultContext());
        // AccountManager's Client must already be loaded, since its id_client is read here; the
        // request is final so the callback can read its result fields after completion.
        request.StartGetBookingsRequest(AccountManager.getInstance().Client.id_client, offset, count, states, new SQResult() {
            @Override
            public void onComplete() {
                // A null callback is allowed; the request still runs and its result is dropped.
                if (completionBlock != null)
                    completionBlock.onComplete(request.bookings, request.errorString);
            }
        });

    }

}
