/*
 * Holds the template name keys for screen, email and SMS notifications, plus a data holder for one
 * notification template. Several keys share a string across channels, such as "job_cancelled",
 * "new_booking" and "done", so template_type is needed to tell them apart. The fields mirror a
 * template's settings, with params and req_params kept as raw strings.
 */
package driver.insoftdev.androidpassenger.model;

public class NotificationTemplate {
    /**
     * These three constants are the channel names, matching the kinds of keys grouped below.
     */
    public static final String Screen = "screen";
    public static final String Email = "email";
    public static final String SMS = "sms";

    /**
     * These screen keys are static but not final, so any code can reassign them for the whole
     * process.
     */
    public static String ScreenNew = "new_booking";
    public static String ScreenNewDriverDocument = "new_driver_document";
    public static String ScreenSendJob = "send_job";
    public static String SendJobAD = "send_job_ad";
    public static String ScreenAccept = "accept_job";
    public static String ScreenDecline = "decline_job";
    public static String ScreenConfirm = "confirm_job";
    public static String ScreenDOW = "dow";
    public static String ScreenDAP = "dap";
    public static String ScreenPOB = "pob";
    public static String ScreenDone = "done";
    public static String ScreenCancelled = "job_cancelled";
    public static String ScreenUpdate = "job_updated";
    /**
     * Both directions of an ETA request and response have separate keys for passenger and driver.
     */
    public static String ScreenDAPETAReqestPassenger = "dap_eta_request_passenger";
    public static String ScreenDAPETAResponseDriver = "dap_eta_response_driver";
    public static String ScreenDAPETAReqestDriver = "dap_eta_request_driver";
    public static String ScreenDAPETAResponsePassenger = "dap_eta_response_passenger";
    public static String ScreenSOS = "driver_sos";

    public static String ReadyForPickup = "ready_for_pickup";


    /**
     * The SMS keys reuse the screen and email strings for cancelled, allocated, confirmed and new
     * booking.
     */
    public static String SMSDAP = "driver_at_pickup_to_client";
    public static String SMSCancelled = "job_cancelled";
    public static String SMSAllocated = "job_allocated";
    public static String SMSConfirmed = "job_confirmed";
    public static String SMSNewBooking = "new_booking";


    /**
     * EmailCancelled and EmailCanelledToClient use different strings, "job_cancelled" and
     * "job_cancelled_to_client".
     */
    public static String EmailDone = "done";
    public static String EmailAllocated = "job_allocated";
    public static String EmailCanelledToClient = "job_cancelled_to_client";
    public static String EmailCancelled = "job_cancelled";
    public static String EmailConfirmed = "job_confirmed";
    public static String EmailUpdateDriver = "update_driver";
    public static String EmailNewDriver = "new_driver";
    public static String EmailUpdateEmployee = "update_employee";
    public static String EmailNewEmployee = "new_employee";
    public static String EmailUpdateClient = "update_client";
    public static String EmailUpdateBooking = "update_booking";
    public static String EmailNewBookingFromClient = "new_booking_from_client";
    public static String EmailNewClient = "new_client";
    public static String EmailNewBooking = "new_booking";
    public static String EmailReferralInvite = "referral_invite";




    public String tag;
    public Integer id_company;
    public Integer id_template;
    public String template_name;
    public String template_description;
    public String template_type;
    /**
     * Boxed Integer flag, null until set.
     */
    public Integer enabled;
    public String to;
    public String from;
    public String notification_type;
    public String params;
    public String req_params;


}
