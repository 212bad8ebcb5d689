/*
 * Fetches a client's bookings from the booking/complex path, filtered by statuses or by booking
 * IDs, optionally paged. Each public entry point adds its filters and then calls StartRequest,
 * which installs a completion handler, sets the path and optional sort, and runs the inherited
 * request. If adding the filters throws, the callback runs at once instead. The handler rebuilds
 * bookings from the records array, records the page count in maxPages, and prefixes any error with
 * a localized failure line before calling back.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.serverQuery.base.StringConverter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQGetBookings extends ServerQuery
{

	/**
	 * Replaced by a new list on each response that arrives without an error, so it holds only the
	 * latest result; after an error it keeps the previous list.
	 */
	public ArrayList<Booking_Obj>	bookings;
	/**
	 * Sent only when both sortField and sortOrder are non-null; field Booking.id_booking with
	 * order DESC gives order=(Booking.id_booking DESC).
	 */
	public String sortField;
	public String sortOrder;
    /**
     * Taken from _meta.paginator.total_pages; it keeps its previous value (0 for a new instance)
     * when the count is zero or the paginator is missing.
     */
    public int maxPages;

    public SQGetBookings(Context c)
    {
        super(c, Request.Method.GET);

        bookings = new ArrayList<Booking_Obj>();
        sortField = null;
        sortOrder = null;
    }

    /**
     * Filters by client ID and the given statuses, with no paging or fixed order.
     */
    public  void StartFetchingBookingsWithStatuses(String idClient, ArrayList statuses, final SQResult resultCallback)
    {
        try
        {
            super.AddQuery("Client.id", idClient, "=");
            super.AddQuery("Booking.status", statuses, "=");
        }
        catch(Exception e)
        {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_bookings_failed)+"\n"+e.getLocalizedMessage();
        }

        if( errorString.equalsIgnoreCase(SQError.NoErr) )
            StartRequest(resultCallback);
        else
            resultCallback.onComplete();
    }

    /**
     * Same filters plus offset and limit paging, newest booking ID first; offset 20 with count 10
     * asks for the third page of ten.
     */
    public void StartGetBookingsRequest(String idClient, int offset, int count, ArrayList statuses, final SQResult resultCallback)
    {
        try
        {
            super.AddQuery("Client.id", idClient, "=");
            super.AddQuery("Booking.status", statuses, "=");

            super.AddURLParam("offset", "" + offset);
            super.AddURLParam("limit", "" + count);

            super.AddURLParam("order","(Booking.id_booking DESC)");
        }
        catch(Exception e)
        {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_bookings_failed)+"\n"+e.getLocalizedMessage();
        }

        if( errorString.equalsIgnoreCase(SQError.NoErr) )
            StartRequest(resultCallback);
        else
            resultCallback.onComplete();
    }

    /**
     * Filters by client ID and a list of booking IDs instead of statuses.
     */
    public void StartFetchingBookingsWithIDs(String idClient, ArrayList<String> ids, final SQResult resultCallback)
    {
        try
        {
            super.AddQuery("Client.id", idClient, "=");
            super.AddQuery("Booking.id_booking", ids, "=");
        }
        catch(Exception e)
        {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_location_failed)+"\n"+e.getLocalizedMessage();
        }

        if( errorString.equalsIgnoreCase(SQError.NoErr) )
            StartRequest(resultCallback);
        else
            resultCallback.onComplete();
    }

    private  void StartRequest(final SQResult resultCallback)
    {
        sqResultBase = new SQResult() {

            public void onComplete()
            {
                if( errorString.equalsIgnoreCase(SQError.NoErr) )
                {
                    bookings = new ArrayList<Booking_Obj>();

                    try
                    {
                        // A zero count skips parsing, so bookings stays the empty list just
                        // created and no error is set; a missing _meta or count throws into the
                        // catch below.
                        if(serverResponse.getJSONObject("_meta").getInt("count") > 0 )
                        {
                            try
                            {
                                // Missing paginator data is ignored so the records are still
                                // parsed.
                                maxPages = serverResponse.getJSONObject("_meta").getJSONObject("paginator").getInt("total_pages");
                            }
                            catch(Exception e) {

                            }

                            JSONArray bookingsArray = serverResponse.getJSONArray("records");


                            JSONObject object;
                            GsonBuilder gb = new GsonBuilder();
                            // StringConverter handles every String field during deserialization of
                            // each booking.
                            gb.registerTypeAdapter(String.class, new StringConverter());
                            Gson gson = gb.create();
                            Booking_Obj booking;

                            for(int i=0 ; i < bookingsArray.length() ; i++ )
                            {
                                object = bookingsArray.getJSONObject(i);
                                booking = gson.fromJson(object.toString(), Booking_Obj.class);

                                // Null results are skipped, so bookings can hold fewer entries
                                // than records.
                                if( booking != null )
                                    bookings.add( booking );

                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // A parse failure replaces the detail with a generic message; bookings
                        // keeps the entries added before the failure.
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }

                }
                if( !errorString.equalsIgnoreCase(SQError.NoErr) )
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_bookings_failed) + "\n" + errorString;

                resultCallback.onComplete();

            }
        };


        try
        {
            super.SetPath("booking/complex");

            if( sortOrder != null && sortField != null )
            {
                // The chosen sort is saved through DefaultsManager before the request goes out,
                // even if the request later fails.
                DefaultsManager.setLastSortOrder(sortOrder);
                DefaultsManager.setLastSortFiled(sortField);

                super.AddURLParam("order","("+sortField+" "+sortOrder+")");
            }
        }
        catch(Exception e)
        {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_bookings_failed)+"\n"+e.getLocalizedMessage();
        }

        if( errorString.equals(SQError.NoErr) )
            super.Start();
        else
            resultCallback.onComplete();
    }



}
