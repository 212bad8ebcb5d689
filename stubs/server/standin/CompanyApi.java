/*
 * Answers each request by the first path segment after v1/client/. need checks the HTTP method,
 * and account matches the Basic-auth email and password against the stored accounts; every refusal
 * is thrown as an ApiError. Results are wrapped under "records", and list adds sorting by the
 * order parameter, offset/limit paging and a _meta count. A stored booking is one object holding
 * Booking, BookingCharge, Payment, RouteInfo, JourneyWaypoint and Shuttle parts. dispatch,
 * sourcesFor, render and params are not private, so other classes in the package can move a
 * booking on and fill notification templates.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static standin.StandInData.arr;
import static standin.StandInData.d;
import static standin.StandInData.find;
import static standin.StandInData.money;
import static standin.StandInData.now;
import static standin.StandInData.obj;
import static standin.StandInData.of;
import static standin.StandInData.s;

/**
 * Part of the stand-in server (see StandInServer): stands in for the company's REST API under /v1/client/ (and
 * /v1/global/server_error_reports). Every answer comes from StandInData: accounts, cards, bookings and ratings
 * change in memory; prices come from the car type's price rules, the route and the voucher; routes are straight
 * lines through the points; billing declines unless a test set the stand-in to paid.
 */
final class CompanyApi {
    private static final String[][] NO_ALIAS = {};
    private static final String[][] BOOKING_ALIAS = {{"Client.id", "Booking.id_client"}};
    private static final String[] CLIENT_EDITABLE = {"title", "name", "email", "mobile_number", "alternative_mobile", "street",
            "postcode", "city", "residence_number", "observations", "news_subscribed", "display_name_on_board", "password"};
    /** Every Booking field the app's model has; the ones a request leaves out are stored as "" (or "0", as the model has them). */
    private static final String[] BOOKING_FIELDS = ("id_booking id_booking_charge id_dropoff_zone id_pickup_zone id_car_type "
            + "id_voucher id_driver id_client id_driver_to_car status client_alternative_mobile id_payment source payment_method "
            + "observations op_observations req_invoice flight_type landing_flight_time landing_flight_number airline_name "
            + "departure_city pickup_duration_delay id_company extra_duration_delay display_name pickup_time dropoff_time "
            + "pickup_address dropoff_address pickup_details dropoff_details confirmed_dropoff_time rank passenger_name "
            + "waiting_time passenger_email passenger_alternative_mobile passenger_mobile passengers_number checkin_luggage "
            + "hand_luggage infant_seats_number child_seats_number booster_seats_number journey_type journey_distance duration "
            + "pickup_lat pickup_lng dropoff_lat send_to_driver_account dropoff_lng updated_at enable_extra_discount").split(" ");
    private static final String ZERO_DEFAULTS = " pickup_duration_delay extra_duration_delay rank passengers_number checkin_luggage "
            + "hand_luggage infant_seats_number child_seats_number booster_seats_number journey_distance duration pickup_lat pickup_lng "
            + "dropoff_lat dropoff_lng send_to_driver_account enable_extra_discount ";
    private static final String[] CHARGE_FIELDS = ("extra_card_payment base_journey_charge driver_base_journey_charge "
            + "extra_baby_seat extra_stow duration_charge extra_waiting_time extra_car_type exception cash credit commission "
            + "discount driver_tip total_journey driver_total_journey zone_extra_charge voucher_discount administration_fee vat "
            + "driver_charges driver_earnings company_earnings pay_to_driver pay_to_company").split(" ");

    private final StandInData data;
    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();

    CompanyApi(StandInData data, StandInServer server) {
        this.data = data;
        this.server = server;
    }

    /** r.path is below v1/client/ (or v1/global/server_error_reports); the answer goes out with status 200. */
    JsonObject handle(Req r) {
        if (r.path.equals("v1/global/server_error_reports")) {
            need(r, "POST");
            JsonObject report = r.bodyOrEmpty().deepCopy();
            report.addProperty("received_at", now());
            data.errorReports.add(report);
            return records(of("id", data.errorReports.size()));
        }
        if (!data.companyId.equals(r.company)) throw new ApiError(401, "Unknown company");
        String[] seg = r.path.substring("v1/client/".length()).split("/");
        String id = seg.length > 1 ? seg[1] : null;
        switch (seg[0]) {
            case "config":
                need(r, "GET");
                if ("public".equals(id)) return records(server.config());
                if ("dispatcher".equals(id)) {
                    account(r);
                    return records(of("status", (int) d(obj(data.file, "dispatcher"), "status", 0)));
                }
                break;
            case "ad_rule":
                need(r, "GET");
                account(r);
                return list(filter(data.adRules, r, "AdRule", NO_ALIAS), r, "AdRule");
            case "login":
                need(r, "POST");
                return login(r);
            case "client":
                return client(r, seg);
            case "recover_password":
                need(r, "POST");
                return recoverPassword(r);
            case "page":
                need(r, "GET");
                account(r);
                if ("terms".equals(id)) return records(of("title", "Terms and conditions", "content", s(data.file, "terms")));
                break;
            case "car_type":
                need(r, "GET");
                account(r);
                List<JsonObject> types = new ArrayList<>();
                for (JsonObject t : filter(data.carTypes, r, "CarType", NO_ALIAS)) {
                    JsonObject copy = t.deepCopy();
                    copy.remove("price_rule");
                    types.add(copy);
                }
                return list(types, r, "CarType");
            case "card_details":
                return cards(r, id);
            case "booking":
                return booking(r, id);
            case "price":
                need(r, "POST");
                account(r);
                return price(r, "shuttle".equals(id));
            case "hubble":
                need(r, "POST");
                account(r);
                return "search_address".equals(id) ? searchAddress(r) : route(r);
            case "driver_to_car":
                need(r, "GET");
                account(r);
                if ("monitoring_list".equals(id)) return monitoringList(r);
                if (id != null) return records(driverToCarView(found(find(data.driverToCar, "id_driver_to_car", id), "Driver to car " + id)));
                List<JsonObject> all = new ArrayList<>();
                for (JsonObject dtc : filter(data.driverToCar, r, "DriverToCar", NO_ALIAS)) all.add(driverToCarView(dtc));
                return list(all, r, "DriverToCar");
            case "driver":
                need(r, "GET");
                account(r);
                return records(publicDriver(found(find(data.drivers, "id", id), "Driver " + id)));
            case "car":
                need(r, "GET");
                account(r);
                return records(found(find(data.cars, "id_car", id), "Car " + id));
            case "driver_rating":
                return ratings(r);
            case "notification_template":
                need(r, "GET");
                if (!r.user.isEmpty()) account(r);
                return list(filter(data.templates, r, "NotificationTemplate", NO_ALIAS), r, "NotificationTemplate");
            case "notification":
                need(r, "POST");
                if (!r.user.isEmpty()) account(r);
                return sendNotification(r, id == null ? "" : id);
            case "voucher":
                need(r, "GET");
                account(r);
                return list(filter(data.vouchers, r, "Voucher", NO_ALIAS), r, "Voucher");
            case "payment":
                return payment(r, seg);
            default:
        }
        throw new ApiError(404, "No resource " + r.path);
    }

    // ---- plumbing -------------------------------------------------------------------------------------------

    private static void need(Req r, String method) {
        if (!r.method.equals(method)) throw new ApiError(405, r.method + " is not allowed on " + r.path);
    }

    private static JsonObject records(JsonElement records) {
        JsonObject o = new JsonObject();
        o.add("records", records);
        return o;
    }

    private static JsonObject found(JsonObject record, String what) {
        if (record == null) throw new ApiError(404, what + " was not found");
        return record;
    }

    /** The logged-in account named by Basic auth; every other caller is refused. */
    private JsonObject account(Req r) {
        for (JsonObject a : data.accounts) {
            if (s(a, "email").equalsIgnoreCase(r.user) && s(a, "password").equals(r.password) && !r.user.isEmpty()) return a;
        }
        throw new ApiError(401, "Wrong email or password");
    }

    private static List<JsonObject> filter(List<JsonObject> records, Req r, String model, String[][] aliases) {
        JsonArray q = r.filters();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : records) if (StandInData.matches(o, q, model, aliases)) out.add(o);
        return out;
    }

    /** A counted list: records, with _meta.count (all matches) and _meta.paginator for offset/limit/order. */
    private static JsonObject list(List<JsonObject> items, Req r, String model) {
        List<JsonObject> sorted = new ArrayList<>(items);
        String order = r.q("order").replaceAll("[()]", "").trim();
        if (!order.isEmpty()) {
            final String[] parts = order.split("\\s+");
            final boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
            sorted.sort((a, b) -> {
                String va = StandInData.field(a, parts[0], model, BOOKING_ALIAS), vb = StandInData.field(b, parts[0], model, BOOKING_ALIAS);
                int c = StandInData.order(va == null ? "" : va, vb == null ? "" : vb);
                return desc ? -c : c;
            });
        }
        int offset = Math.max(0, intParam(r, "offset", 0));
        int limit = intParam(r, "limit", 0);
        JsonArray page = new JsonArray();
        for (int i = offset; i < sorted.size() && (limit <= 0 || i < offset + limit); i++) page.add(sorted.get(i));
        int pages = limit <= 0 ? 1 : Math.max(1, (sorted.size() + limit - 1) / limit);
        JsonObject result = records(page);
        result.add("_meta", of("count", sorted.size(), "paginator", of("total_pages", pages,
                "current_page", limit <= 0 ? 1 : offset / limit + 1, "limit", limit)));
        return result;
    }

    private static int intParam(Req r, String key, int fallback) {
        try {
            return r.q(key).isEmpty() ? fallback : Integer.parseInt(r.q(key).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, key + " must be a number");
        }
    }

    private String code(int digits) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < digits; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    private JsonObject publicClient(JsonObject account) {
        JsonObject c = account.deepCopy();
        c.remove("password");
        c.remove("confirmation_code");
        c.remove("recovery_code");
        return c;
    }

    private static JsonObject publicDriver(JsonObject driver) {
        JsonObject c = driver.deepCopy();
        c.remove("password");
        return c;
    }

    // ---- accounts ---------------------------------------------------------------------------------------------

    private JsonObject login(Req r) {
        JsonObject body = r.bodyOrEmpty();
        if (!s(body, "email").isEmpty() && !s(body, "email").equalsIgnoreCase(r.user)) throw new ApiError(400, "The login email does not match the credentials");
        JsonObject a = account(r);
        a.addProperty("last_login", now());
        a.addProperty("visit_number", String.valueOf((int) d(a, "visit_number", 0) + 1));
        return records(of("user_details", publicClient(a)));
    }

    private JsonObject client(Req r, String[] seg) {
        if (seg.length == 1) {
            need(r, "POST");
            return register(r.need("Client"));
        }
        if (seg.length == 3 && seg[1].equals("pir")) {
            need(r, "POST");
            JsonObject a = account(r);
            JsonObject b = ownBooking(a, seg[2]);
            data.outbox.add("ready for pickup: booking " + seg[2] + " (" + s(b.getAsJsonObject("Booking"), "pickup_address") + ")");
            return records(of("id_booking", seg[2]));
        }
        JsonObject a = account(r);
        String target = seg.length == 3 ? seg[2] : seg[1];
        if (!s(a, "id").equals(target)) throw new ApiError(404, "Client " + target + " was not found");
        if (seg.length == 3 && seg[1].equals("sms_confirmation")) {
            need(r, "GET");
            a.addProperty("confirmation_code", code(4));
            // No SMS is sent: the text with the new code is only added to data.outbox, where a
            // test can read it.
            data.outbox.add("sms to " + s(a, "mobile_number") + ": Your confirmation code is " + s(a, "confirmation_code"));
            return records(of("sent", true));
        }
        if (seg.length == 3 && seg[1].equals("confirm")) {
            need(r, "POST");
            String given = s(r.bodyOrEmpty(), "confirmation_code");
            if (given.isEmpty() || !given.equals(s(a, "confirmation_code"))) throw new ApiError(400, "The confirmation code is not valid");
            a.addProperty("confirmed", 1);
            a.remove("confirmation_code");
            return records(of("resource", publicClient(a)));
        }
        if (seg.length != 2) throw new ApiError(404, "No resource " + r.path);
        need(r, "PUT");
        JsonObject changes = r.need("Client");
        String email = s(changes, "email");
        if (changes.has("email") && !email.equalsIgnoreCase(s(a, "email"))) {
            if (!email.contains("@")) throw new ApiError(400, "The email address is not valid");
            for (JsonObject other : data.accounts) {
                if (other != a && s(other, "email").equalsIgnoreCase(email)) throw new ApiError(409, "Another account uses " + email);
            }
        }
        if (changes.has("password") && s(changes, "password").length() < 6) throw new ApiError(400, "The password needs at least 6 characters");
        for (String k : CLIENT_EDITABLE) if (changes.has(k) && !changes.get(k).isJsonNull()) a.addProperty(k, s(changes, k));
        a.addProperty("updated_at", now());
        return records(of("resource", publicClient(a)));
    }

    private JsonObject register(JsonObject c) {
        String email = s(c, "email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "The email address is not valid");
        if (s(c, "name").trim().isEmpty() || s(c, "mobile_number").trim().isEmpty()) throw new ApiError(400, "Name and mobile number are required");
        if (s(c, "password").length() < 6) throw new ApiError(400, "The password needs at least 6 characters");
        for (JsonObject other : data.accounts) {
            if (s(other, "email").equalsIgnoreCase(email)) throw new ApiError(409, "An account with this email address already exists");
        }
        String referral = s(c, "referral_user");
        if (!referral.isEmpty() && find(data.accounts, "referral_code", referral) == null) throw new ApiError(400, "Unknown referral code " + referral);
        JsonObject a = new JsonObject();
        for (Map.Entry<String, JsonElement> e : c.entrySet()) {
            if (e.getValue().isJsonPrimitive()) a.add(e.getKey(), e.getValue());
        }
        String id = data.newId();
        a.addProperty("id", id);
        a.addProperty("email", email);
        a.addProperty("id_company", data.companyNumber);
        a.addProperty("id_user_type", "3");
        a.addProperty("confirmed", 0);
        a.addProperty("referral_code", "REF" + id);
        a.addProperty("total_miles", "0");
        a.addProperty("miles_used", "0");
        a.addProperty("created_at", now());
        a.addProperty("updated_at", now());
        a.addProperty("confirmation_code", code(4));
        data.accounts.add(a);
        data.outbox.add("sms to " + s(a, "mobile_number") + ": Your confirmation code is " + s(a, "confirmation_code"));
        return records(of("resource", publicClient(a)));
    }

    private JsonObject recoverPassword(Req r) {
        JsonObject body = r.bodyOrEmpty();
        JsonObject a = null;
        for (JsonObject o : data.accounts) if (s(o, "email").equalsIgnoreCase(s(body, "email")) && !s(body, "email").isEmpty()) a = o;
        if (a == null) throw new ApiError(404, "No account uses this email address");
        String given = s(body, "code");
        if (given.isEmpty()) {
            a.addProperty("recovery_code", code(6));
            // No email is sent: the reset code is only added to data.outbox, so a test reads it
            // there before calling again with "code".
            data.outbox.add("email to " + s(a, "email") + ": Your password reset code is " + s(a, "recovery_code"));
            return records(of("sent", true));
        }
        if (!given.equals(s(a, "recovery_code"))) throw new ApiError(400, "The reset code is not valid");
        a.remove("recovery_code");
        a.addProperty("password", "pw" + code(6));
        data.outbox.add("email to " + s(a, "email") + ": Your new password is " + s(a, "password"));
        return records(of("reset", true));
    }

    // ---- card details --------------------------------------------------------------------------------------

    private JsonObject cards(Req r, String id) {
        JsonObject a = account(r);
        String owner = s(a, "id");
        if (r.method.equals("GET") && id == null) {
            List<JsonObject> own = new ArrayList<>();
            for (JsonObject c : filter(data.cards, r, "CardDetails", NO_ALIAS)) if (s(c, "id_client").equals(owner)) own.add(c);
            return list(own, r, "CardDetails");
        }
        JsonObject card = null;
        if (id != null) {
            card = find(data.cards, "id", id);
            if (card == null || !s(card, "id_client").equals(owner)) throw new ApiError(404, "Card " + id + " was not found");
        }
        if (r.method.equals("DELETE") && card != null) {
            data.cards.remove(card);
            return records(of("id", id, "deleted", true));
        }
        need(r, "POST");
        JsonObject in = r.need("CardDetails");
        if (s(in, "details").isEmpty()) throw new ApiError(400, "The card details are missing");
        if (card == null) {
            card = of("id", data.newId(), "id_client", owner);
            data.cards.add(card);
        }
        for (String k : new String[]{"address", "card_owner", "country", "details"}) card.addProperty(k, s(in, k));
        return records(card);
    }

    // ---- bookings ------------------------------------------------------------------------------------------

    private JsonObject ownBooking(JsonObject account, String id) {
        for (JsonObject b : data.bookings) {
            JsonObject booking = b.getAsJsonObject("Booking");
            if (s(booking, "id_booking").equals(id) && s(booking, "id_client").equals(s(account, "id"))) return b;
        }
        throw new ApiError(404, "Booking " + id + " was not found");
    }

    /** A stored booking as booking/complex lists it, with its driver as he is now. */
    private JsonObject bookingView(JsonObject stored) {
        JsonObject view = stored.deepCopy();
        JsonObject driver = find(data.drivers, "id", s(stored.getAsJsonObject("Booking"), "id_driver"));
        view.add("Driver", driver == null ? new JsonObject() : publicDriver(driver));
        return view;
    }

    private JsonObject booking(Req r, String id) {
        JsonObject a = account(r);
        if ("complex".equals(id)) {
            need(r, "GET");
            List<JsonObject> own = new ArrayList<>();
            for (JsonObject b : data.bookings) {
                if (s(b.getAsJsonObject("Booking"), "id_client").equals(s(a, "id")) && StandInData.matches(b, r.filters(), "Booking", BOOKING_ALIAS)) {
                    own.add(bookingView(b));
                }
            }
            return list(own, r, "Booking");
        }
        if ("check_in_area".equals(id)) {
            need(r, "POST");
            JsonObject body = r.bodyOrEmpty(), area = obj(data.file, "serviceArea");
            double lat = d(body, "lat", Double.NaN), lng = d(body, "lng", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lng)) throw new ApiError(400, "lat and lng are required");
            double meters = StandInData.haversine(lat, lng, d(area, "lat", 0), d(area, "lng", 0));
            return records(of("inRange", meters <= d(area, "radiusKm", 0) * 1000));
        }
        if (id == null) {
            need(r, "POST");
            JsonArray list = arr(r.bodyOrEmpty(), "BookingList");
            if (list.size() == 0) throw new ApiError(400, "The request needs a BookingList");
            List<JsonObject> created = new ArrayList<>();
            for (JsonElement e : list) created.add(newBooking(a, e.getAsJsonObject()));
            JsonArray out = new JsonArray();
            for (JsonObject b : created) {
                data.bookings.add(b);
                JsonObject voucher = find(data.vouchers, "id", s(b.getAsJsonObject("Booking"), "id_voucher"));
                if (voucher != null) voucher.addProperty("used", (int) d(voucher, "used", 0) + 1);
                out.add(of("resource", b.getAsJsonObject("Booking").deepCopy()));
            }
            return records(out);
        }
        need(r, "PUT");
        JsonObject stored = ownBooking(a, id);
        JsonObject booking = stored.getAsJsonObject("Booking");
        JsonObject body = r.bodyOrEmpty();
        JsonObject changes = obj(body, "Booking");
        String status = s(changes, "status");
        if (!status.isEmpty() && !status.equals(s(booking, "status"))) {
            if (!status.equals("Cancelled")) throw new ApiError(403, "A passenger can only cancel a booking");
            if (s(booking, "status").equals("Done") || s(booking, "status").equals("Cancelled")) {
                throw new ApiError(409, "Booking " + id + " is already " + s(booking, "status"));
            }
        }
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            if (e.getValue().isJsonPrimitive() && !e.getKey().matches("id_booking|id_client|id_company")) booking.add(e.getKey(), e.getValue());
        }
        for (String part : new String[]{"Payment", "BookingCharge"}) {
            for (Map.Entry<String, JsonElement> e : obj(body, part).entrySet()) {
                if (e.getValue().isJsonPrimitive() && !e.getKey().matches("id_payment|id_booking_charge")) stored.getAsJsonObject(part).add(e.getKey(), e.getValue());
            }
        }
        booking.addProperty("updated_at", now());
        stored.getAsJsonObject("Payment").addProperty("updated_at", now());
        return records(of("resource", booking.deepCopy()));
    }

    private JsonObject newBooking(JsonObject account, JsonObject in) {
        JsonObject booking = obj(in, "Booking").deepCopy();
        for (String k : BOOKING_FIELDS) {
            if (!booking.has(k) || booking.get(k).isJsonNull()) booking.addProperty(k, ZERO_DEFAULTS.contains(" " + k + " ") ? "0" : "");
        }
        if (!booking.has("wheelchair") || booking.get("wheelchair").isJsonNull()) booking.addProperty("wheelchair", false);
        if (d(booking, "pickup_lat", 0) == 0 && d(booking, "pickup_lng", 0) == 0) throw new ApiError(400, "The booking needs a pickup location");
        if (find(data.carTypes, "id_type", s(booking, "id_car_type")) == null) throw new ApiError(400, "Unknown car type " + s(booking, "id_car_type"));
        String id = data.newId();
        booking.addProperty("id_booking", id);
        booking.addProperty("id_client", s(account, "id"));
        booking.addProperty("id_company", data.companyNumber);
        booking.addProperty("status", "Unallocated");
        booking.addProperty("id_payment", data.newId());
        booking.addProperty("id_booking_charge", data.newId());
        booking.addProperty("updated_at", now());
        JsonObject charge = obj(in, "BookingCharge").deepCopy();
        for (String k : CHARGE_FIELDS) if (!charge.has(k) || charge.get(k).isJsonNull()) charge.addProperty(k, "0");
        charge.addProperty("id_booking_charge", s(booking, "id_booking_charge"));
        JsonObject payment = obj(in, "Payment").deepCopy();
        if (s(payment, "payment_status").isEmpty()) payment.addProperty("payment_status", "Pending");
        payment.addProperty("id_payment", s(booking, "id_payment"));
        payment.addProperty("order_id", s(payment, "order_id"));
        payment.addProperty("created_at", now());
        payment.addProperty("updated_at", now());
        JsonArray waypoints = checkpoints(arr(in, "JourneyWaypoint"), id);
        JsonObject route = obj(in, "RouteInfo").deepCopy();
        route.add("points_list", checkpoints(arr(route, "points_list"), id));
        return of("Booking", booking, "BookingCharge", charge, "Payment", payment, "RouteInfo", route, "JourneyWaypoint", waypoints,
                "Shuttle", of("return", false, "checkin_luggage", s(booking, "checkin_luggage"), "hand_luggage", s(booking, "hand_luggage")));
    }

    /** Route points as stored: only the checkpoint's own columns, not the app's local fields (coords, index...). */
    private static JsonArray checkpoints(JsonArray points, String idBooking) {
        JsonArray out = new JsonArray();
        for (JsonElement e : points) {
            JsonObject p = e.getAsJsonObject();
            out.add(of("lat", s(p, "lat"), "lng", s(p, "lng"), "address", s(p, "address"), "address_details", s(p, "address_details"),
                    "type", s(p, "type"), "id_booking", idBooking, "id_itinerary", s(p, "id_itinerary")));
        }
        return out;
    }

    /** What the dispatch side does to a booking: allocates a driver and moves its status on. */
    JsonObject dispatch(String idBooking, String status, String idDriverToCar) {
        JsonObject stored = null;
        for (JsonObject b : data.bookings) if (s(b.getAsJsonObject("Booking"), "id_booking").equals(idBooking)) stored = b;
        if (stored == null) throw new IllegalArgumentException("No booking " + idBooking);
        JsonObject booking = stored.getAsJsonObject("Booking");
        if (idDriverToCar != null) {
            JsonObject dtc = find(data.driverToCar, "id_driver_to_car", idDriverToCar);
            if (dtc == null) throw new IllegalArgumentException("No driver to car " + idDriverToCar);
            booking.addProperty("id_driver_to_car", idDriverToCar);
            booking.addProperty("id_driver", s(dtc, "id_driver"));
        }
        booking.addProperty("status", status);
        booking.addProperty("updated_at", now());
        return stored;
    }

    // ---- price and routes ----------------------------------------------------------------------------------

    private JsonObject price(Req r, boolean shuttle) {
        JsonArray items = arr(r.bodyOrEmpty(), "priceList");
        if (items.size() == 0) throw new ApiError(400, "The request needs a priceList");
        JsonObject out = new JsonObject();
        double total = 0;
        for (int i = 0; i < items.size(); i++) {
            JsonObject result = priceFor(items.get(i).getAsJsonObject(), shuttle);
            total += Double.parseDouble(s(result.getAsJsonObject("BookingCharge"), "total_journey"));
            out.add(String.valueOf(i), result);
        }
        out.addProperty("total_price", Math.round(total * 100) / 100.0);
        return records(out);
    }

    /**
     * The car type's price rule: charge_by_mile tiers ("per total": a fixed charge once the distance reaches the
     * tier's milesthreshold; "per unit": a charge for each mile within the tier), plus from car_type_charge the
     * car charge (value or percent of the base), a charge per minute, per via point, per child seat, for paying by
     * card and for administration, less the type's discount percent and the voucher, plus VAT percent.
     */
    private JsonObject priceFor(JsonObject item, boolean shuttle) {
        JsonObject booking = obj(item, "Booking"), route = obj(item, "RouteInfo");
        JsonObject carType = find(data.carTypes, "id_type", s(booking, "id_car_type"));
        if (carType == null) throw new ApiError(400, "Unknown car type " + s(booking, "id_car_type"));
        JsonObject rule = obj(carType, "price_rule"), charges = obj(rule, "car_type_charge");

        List<double[]> points = new ArrayList<>();
        int vias = 0;
        for (JsonElement e : arr(route, "points_list")) {
            JsonObject p = e.getAsJsonObject();
            points.add(new double[]{d(p, "lat", 0), d(p, "lng", 0)});
            if (s(p, "type").equals("w")) vias++;
        }
        if (points.isEmpty()) {
            points.add(new double[]{d(booking, "pickup_lat", 0), d(booking, "pickup_lng", 0)});
            points.add(new double[]{d(booking, "dropoff_lat", 0), d(booking, "dropoff_lng", 0)});
        }
        double meters = d(route, "distance", -1);
        if (meters < 0) {
            meters = 0;
            for (int i = 1; i < points.size(); i++) {
                meters += StandInData.haversine(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
            }
        }
        double seconds = d(route, "duration", -1);
        if (seconds < 0) seconds = data.durationFor(meters);
        double miles = meters / 1609.344;

        List<JsonObject> tiers = new ArrayList<>();
        for (JsonElement e : arr(rule, "charge_by_mile")) tiers.add(e.getAsJsonObject());
        tiers.sort((x, y) -> Double.compare(d(x, "milesthreshold", 0), d(y, "milesthreshold", 0)));
        double base = 0;
        for (int i = 0; i < tiers.size(); i++) {
            double from = d(tiers.get(i), "milesthreshold", 0);
            double to = i + 1 < tiers.size() ? d(tiers.get(i + 1), "milesthreshold", 0) : Double.MAX_VALUE;
            if (miles < from && i > 0) break;
            if (s(tiers.get(i), "type").equals("per unit")) base += Math.max(0, Math.min(miles, to) - from) * d(tiers.get(i), "charge", 0);
            else base += d(tiers.get(i), "charge", 0);
        }
        base += vias * d(charges, "stop_on_the_way", 0);
        int passengers = Math.max(1, (int) d(booking, "passengers_number", 1));
        if (shuttle) base *= passengers;
        double carCharge = s(charges, "charge_type").equals("percent") ? base * d(charges, "car_charge", 0) / 100 : d(charges, "car_charge", 0);
        double durationCharge = seconds / 60 * d(charges, "duration_charge", 0);
        int seats = (int) (d(booking, "infant_seats_number", 0) + d(booking, "child_seats_number", 0) + d(booking, "booster_seats_number", 0));
        double seatCharge = seats * d(charges, "baby_seat", 0);
        boolean cash = s(booking, "payment_method").isEmpty() || s(booking, "payment_method").equalsIgnoreCase("cash");
        double cardCharge = cash ? 0 : d(charges, "extra_card_payment", 0);
        double admin = d(charges, "administration_fee", 0);
        double discount = base * d(charges, "discount", 0) / 100;
        double subtotal = base + carCharge + durationCharge + seatCharge + cardCharge + admin - discount;

        JsonObject resultBooking = of("duration", String.valueOf(Math.round(seconds)), "journey_distance", String.valueOf(Math.round(meters)));
        double voucherDiscount = 0;
        String code = s(booking, "voucher_code");
        if (!code.isEmpty()) {
            JsonObject v = find(data.vouchers, "code", code);
            if (v == null || !voucherUsable(v)) throw new ApiError(422, "Voucher " + code + " is not valid", "invalid_voucher");
            String type = s(v, "type");
            double value = d(v, "value", 0);
            voucherDiscount = type.equals("1") ? base * value / 100 : type.equals("2") ? subtotal * value / 100 : value;
            voucherDiscount = Math.min(voucherDiscount, subtotal);
            resultBooking.addProperty("id_voucher", s(v, "id"));
        }
        double net = subtotal - voucherDiscount;
        double vat = net * d(charges, "vat", 0) / 100;
        double total = net + vat;

        JsonObject charge = new JsonObject();
        for (String k : CHARGE_FIELDS) charge.addProperty(k, "0");
        charge.addProperty("base_journey_charge", money(base));
        charge.addProperty("driver_base_journey_charge", money(base));
        charge.addProperty("extra_car_type", money(carCharge));
        charge.addProperty("duration_charge", money(durationCharge));
        charge.addProperty("extra_baby_seat", money(seatCharge));
        charge.addProperty("extra_card_payment", money(cardCharge));
        charge.addProperty("administration_fee", money(admin));
        charge.addProperty("discount", money(discount));
        charge.addProperty("voucher_discount", money(voucherDiscount));
        charge.addProperty("vat", money(vat));
        charge.addProperty("total_journey", money(total));
        charge.addProperty("driver_total_journey", money(total));
        charge.addProperty(cash ? "cash" : "credit", money(total));
        JsonObject result = of("BookingCharge", charge, "Booking", resultBooking);
        if (shuttle) result.add("base_journey_charge_extended", of("shuttle_intervals", arr(data.file, "shuttleIntervals").deepCopy()));
        return result;
    }

    private static boolean voucherUsable(JsonObject v) {
        Date start = StandInData.date(s(v, "start")), stop = StandInData.date(s(v, "stop")), now = new Date();
        boolean inTime = (start == null || !now.before(start)) && (stop == null || now.before(stop));
        boolean usesLeft = d(v, "uses", 0) <= 0 || d(v, "used", 0) < d(v, "uses", 0);
        return s(v, "status").equals("1") && inTime && usesLeft;
    }

    /** hubble "direction": straight legs through start, way points and end; duration at the average speed. */
    private JsonObject route(Req r) {
        JsonObject body = r.bodyOrEmpty();
        List<JsonObject> points = new ArrayList<>();
        if (body.has("startPoint")) points.add(withType(obj(body, "startPoint"), "p"));
        for (JsonElement e : arr(body, "wayPoints")) points.add(withType(e.getAsJsonObject(), "w"));
        if (body.has("endPoint")) points.add(withType(obj(body, "endPoint"), "d"));
        if (points.size() < 2) throw new ApiError(400, "A route needs at least two points");
        JsonArray legs = new JsonArray(), routePoints = new JsonArray(), via = new JsonArray();
        double total = 0;
        for (int i = 0; i < points.size(); i++) {
            JsonObject p = points.get(i);
            if (Double.isNaN(d(p, "lat", Double.NaN)) || Double.isNaN(d(p, "lng", Double.NaN))) throw new ApiError(400, "Every point needs lat and lng");
            routePoints.add(of("lat", s(p, "lat"), "lng", s(p, "lng")));
            if (s(p, "type").equals("w")) via.add(of("lat", s(p, "lat"), "lng", s(p, "lng")));
            if (i > 0) {
                JsonObject prev = points.get(i - 1);
                double leg = StandInData.haversine(d(prev, "lat", 0), d(prev, "lng", 0), d(p, "lat", 0), d(p, "lng", 0));
                total += leg;
                legs.add(String.valueOf(Math.round(leg)));
            }
        }
        JsonObject first = points.get(0), last = points.get(points.size() - 1);
        JsonObject details = of("duration", String.valueOf(data.durationFor(total)), "distance", String.valueOf(Math.round(total)),
                "start", of("lat", s(first, "lat"), "lng", s(first, "lng")), "end", of("lat", s(last, "lat"), "lng", s(last, "lng")),
                "via", via, "legs", legs, "pointsList", StandInData.array(points), "routePoints", routePoints,
                "oldDistance", String.valueOf(Math.round(total)));
        JsonArray out = new JsonArray();
        out.add(of("name", s(body, "name").isEmpty() ? "direction" : s(body, "name"), "details", details));
        return records(out);
    }

    private static JsonObject withType(JsonObject point, String type) {
        return of("lat", s(point, "lat"), "lng", s(point, "lng"), "address", s(point, "address"), "type", type);
    }

    private JsonObject searchAddress(Req r) {
        JsonArray standard = new JsonArray(), custom = new JsonArray();
        for (JsonObject p : data.searchPlaces(s(r.bodyOrEmpty(), "keyword"))) {
            if (!s(p, "name").isEmpty()) {
                custom.add(of("name", StandInData.placeAddress(p), "lat", d(p, "lat", 0), "lng", d(p, "lng", 0)));
            } else {
                JsonArray location = new JsonArray();
                location.add(d(p, "lat", 0));
                location.add(d(p, "lng", 0));
                standard.add(of("_source", of("postcode", s(p, "postcode"), "street", s(p, "street"), "area", s(p, "area"), "location", location)));
            }
        }
        JsonArray out = new JsonArray();
        out.add(of("standardAddresses", of("results", standard)));
        out.add(of("customAddresses", custom));
        return records(out);
    }

    // ---- drivers -------------------------------------------------------------------------------------------

    private JsonObject driverToCarView(JsonObject dtc) {
        JsonObject view = dtc.deepCopy();
        JsonObject driver = find(data.drivers, "id", s(dtc, "id_driver"));
        view.addProperty("first_name", s(driver, "first_name"));
        view.addProperty("last_name", s(driver, "last_name"));
        return view;
    }

    /** Each driver-to-car entry joined with its Driver and Car, giving the fields "(Model.field;...)" asks for. */
    private JsonObject monitoringList(Req r) {
        String fields = r.q("fields").replaceAll("[()]", "").trim();
        JsonArray out = new JsonArray();
        for (JsonObject dtc : data.driverToCar) {
            JsonObject driver = find(data.drivers, "id", s(dtc, "id_driver"));
            JsonObject car = find(data.cars, "id_car", s(dtc, "id_car"));
            JsonObject joined = of("DriverToCar", dtc, "Driver", driver == null ? new JsonObject() : publicDriver(driver),
                    "Car", car == null ? new JsonObject() : car);
            JsonObject row = new JsonObject();
            if (fields.isEmpty()) {
                row = driverToCarView(dtc);
                row.addProperty("id", s(dtc, "id_driver"));
            } else {
                for (String f : fields.split(";")) {
                    String value = StandInData.field(joined, f.trim(), "", NO_ALIAS);
                    if (value != null) row.addProperty(f.substring(f.indexOf('.') + 1).trim(), value);
                }
            }
            out.add(row);
        }
        return records(out);
    }

    private JsonObject ratings(Req r) {
        JsonObject a = account(r);
        if (r.method.equals("GET")) return list(filter(data.ratings, r, "DriverRating", NO_ALIAS), r, "DriverRating");
        need(r, "POST");
        JsonObject in = r.need("DriverRating");
        JsonObject booking = ownBooking(a, s(in, "id_booking")).getAsJsonObject("Booking");
        for (String k : new String[]{"driver_rating", "service_rating"}) {
            double v = d(in, k, -1);
            if (v < 0 || v > 10) throw new ApiError(400, k + " must be between 0 and 10");
        }
        String driver = s(booking, "id_driver").isEmpty() ? s(in, "id_driver") : s(booking, "id_driver");
        if (driver.isEmpty()) throw new ApiError(400, "Booking " + s(booking, "id_booking") + " has no driver to rate");
        JsonObject rating = of("id", data.newId(), "id_driver", driver, "id_client", s(a, "id"), "id_booking", s(booking, "id_booking"),
                "driver_rating", s(in, "driver_rating"), "service_rating", s(in, "service_rating"), "feed_back", s(in, "feed_back"),
                "id_company", data.companyNumber);
        data.ratings.add(rating);
        return records(of("resource", rating));
    }

    // ---- notifications -------------------------------------------------------------------------------------

    private JsonObject sendNotification(Req r, String kind) {
        String type = kind.equals("send_email_template") ? "email" : kind.equals("send_sms_template") ? "sms"
                : kind.equals("send_screen_message_template") ? "screen" : null;
        if (type == null) throw new ApiError(404, "No resource " + r.path);
        JsonObject body = r.bodyOrEmpty();
        JsonObject template = null;
        for (JsonObject t : data.templates) {
            if (s(t, "template_name").equals(s(body, "template_name")) && s(t, "notification_type").equals(type)) template = t;
        }
        if (template == null) throw new ApiError(404, "No " + type + " template named " + s(body, "template_name"));
        if (d(template, "enabled", 0) != 1) throw new ApiError(409, "The " + type + " template " + s(template, "template_name") + " is disabled");
        String message = render(template, sourcesFor(s(template, "template_type"), s(body, "id")));
        if (type.equals("screen")) {
            JsonObject params = obj(body, "req_params");
            data.outbox.add("screen " + s(template, "template_name") + " to " + s(template, "to") + ": " + message + " " + params);
            // The only push to the app goes through server.push, and only for templates whose "to"
            // contains "Psg". Other screen messages end in the outbox alone.
            if (s(template, "to").contains("Psg")) server.push(s(template, "template_name"), message, params);
        } else {
            JsonElement to = body.get("to");
            boolean none = to == null || to.isJsonNull() || (to.isJsonObject() && to.getAsJsonObject().size() == 0)
                    || (to.isJsonPrimitive() && to.getAsString().trim().isEmpty());
            if (none) throw new ApiError(400, "The " + type + " has no recipient");
            data.outbox.add(type + " " + s(template, "template_name") + " to " + (to.isJsonPrimitive() ? to.getAsString() : to.toString()) + ": " + message);
        }
        return records(of("sent", true));
    }

    /** The records a template can draw on for one object: the booking (or client) with its client, driver and car. */
    Map<String, JsonObject> sourcesFor(String templateType, String id) {
        Map<String, JsonObject> sources = new HashMap<>();
        JsonObject booking = null;
        for (JsonObject b : data.bookings) {
            if (templateType.equals("Booking") && s(b.getAsJsonObject("Booking"), "id_booking").equals(id)) booking = b.getAsJsonObject("Booking");
        }
        JsonObject client = find(data.accounts, "id", booking != null ? s(booking, "id_client") : templateType.equals("Client") ? id : "");
        if (booking != null) sources.put("Booking", booking);
        if (client != null) sources.put("Client", publicClient(client));
        JsonObject dtc = find(data.driverToCar, "id_driver_to_car", booking != null ? s(booking, "id_driver_to_car") : templateType.equals("DriverToCar") ? id : "");
        if (dtc != null) {
            sources.put("DriverToCar", dtc);
            JsonObject driver = find(data.drivers, "id", s(dtc, "id_driver"));
            if (driver != null) sources.put("Driver", publicDriver(driver));
            JsonObject car = find(data.cars, "id_car", s(dtc, "id_car"));
            if (car != null) sources.put("Car", car);
        }
        return sources;
    }

    /** The template's text with each {Model.field} filled from the sources. */
    static String render(JsonObject template, Map<String, JsonObject> sources) {
        String text = s(template, "message");
        for (Map.Entry<String, JsonObject> source : sources.entrySet()) {
            for (Map.Entry<String, JsonElement> f : source.getValue().entrySet()) {
                if (f.getValue().isJsonPrimitive()) text = text.replace("{" + source.getKey() + "." + f.getKey() + "}", f.getValue().getAsString());
            }
        }
        return text;
    }

    /** Positional params for a template's req_params, e.g. {"Booking":["id_booking","id_client"]} -> {"Booking":["12","7"]}. */
    static JsonObject params(JsonObject template, Map<String, JsonObject> sources) {
        JsonObject params = new JsonObject();
        JsonObject wanted;
        try {
            wanted = JsonParser.parseString(s(template, "req_params")).getAsJsonObject();
        } catch (RuntimeException e) {
            return params;
        }
        for (Iterator<Map.Entry<String, JsonElement>> it = wanted.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, JsonElement> e = it.next();
            JsonObject source = sources.get(e.getKey());
            if (source == null || !e.getValue().isJsonArray()) continue;
            JsonArray values = new JsonArray();
            for (JsonElement f : e.getValue().getAsJsonArray()) values.add(s(source, f.getAsString()));
            params.add(e.getKey(), values);
        }
        return params;
    }

    // ---- payments ------------------------------------------------------------------------------------------

    private JsonObject payment(Req r, String[] seg) {
        account(r);
        String what = String.join("/", Arrays.copyOfRange(seg, 1, seg.length));
        JsonObject body = r.bodyOrEmpty();
        switch (what) {
            case "braintree_token":
                need(r, "GET");
                return records(of("token", "standin-braintree-client-token-" + data.newId()));
            case "braintree_transaction":
                need(r, "POST");
                if (s(body, "paymentMethodNonce").isEmpty() || d(body, "amount", 0) <= 0) throw new ApiError(400, "A payment needs a nonce and an amount");
                if (!server.isPaid()) throw new ApiError(402, "The card was declined");
                return records(of("transactionId", "bt-" + data.newId(), "amount", money(d(body, "amount", 0)), "status", "submitted_for_settlement"));
            case "instapago/create_payment":
                need(r, "POST");
                if (d(body, "Amount", 0) <= 0 || s(body, "CardNumber").isEmpty() || s(body, "CVC").isEmpty() || s(body, "ExpirationDate").isEmpty()) {
                    throw new ApiError(400, "A payment needs an amount and the card's number, CVC and expiration date");
                }
                if (!server.isPaid()) return records(of("success", false, "message", "The payment was declined", "id", "", "voucher", ""));
                String id = "ip-" + data.newId();
                String card = s(body, "CardNumber");
                String receipt = "<table><tr><td>Payment</td><td>" + id + "</td></tr><tr><td>Card</td><td>**** "
                        + card.substring(Math.max(0, card.length() - 4)) + "</td></tr><tr><td>Amount</td><td>"
                        + money(d(body, "Amount", 0)) + "</td></tr><tr><td>Description</td><td>" + s(body, "Description") + "</td></tr></table>";
                return records(of("success", true, "message", "The payment was approved", "id", id, "voucher", receipt));
            default:
                throw new ApiError(404, "No resource " + r.path);
        }
    }
}
