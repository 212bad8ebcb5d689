/*
 * Routes each request that serves() accepts. Maps paths go to google(), which checks the key in
 * config api.google.apiKeyPassengerIos before building geocode, autocomplete or details bodies
 * from the place list; every other path goes to payPal(). PayPal access tokens issued here are
 * held in a set for this object's life, and each payment lookup must bear one. Sale ids are kept
 * per payment id so that repeat lookups agree.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.StandInData.d;
import static standin.StandInData.obj;
import static standin.StandInData.of;
import static standin.StandInData.s;

/**
 * Part of the stand-in server (see StandInServer): stands in for the outside web services the app calls directly,
 * once AppSettings.CSGoogleMapsApiURL / CSPayPalSandboxApiURL / CSPayPalLiveApiURL point at the stand-in: Google's
 * reverse geocoding (maps/api/geocode/json, nearest known place), places autocomplete and details
 * (maps/api/place/...), and PayPal's REST calls (v1/oauth2/token, v1/payments/payment/<id>). PayPal answers every
 * payment as not approved unless a test has set the stand-in to paid.
 */
final class OutsideApis {
    private final StandInData data;
    private final StandInServer server;
    private final Set<String> payPalTokens = new HashSet<>();
    private final Map<String, String> payPalSales = new HashMap<>();

    OutsideApis(StandInData data, StandInServer server) {
        this.data = data;
        this.server = server;
    }

    boolean serves(String path) {
        return path.startsWith("maps/api/") || path.equals("v1/oauth2/token") || path.startsWith("v1/payments/payment/");
    }

    /** Answers with a status and a JSON object; these services report their own errors in the body. */
    Object[] handle(Req r) {
        if (r.path.startsWith("maps/api/")) return new Object[]{200, google(r)};
        return payPal(r);
    }

    // ---- Google Maps web services ------------------------------------------------------------------------

    private JsonObject google(Req r) {
        String key = s(obj(obj(data.config, "api"), "google"), "apiKeyPassengerIos");
        if (!key.equals(r.q("key"))) return of("status", "REQUEST_DENIED", "error_message", "The provided API key is invalid.");
        JsonArray results = new JsonArray();
        switch (r.path) {
            case "maps/api/geocode/json": {
                String[] latLng = r.q("latlng").split(",");
                if (latLng.length != 2) return of("status", "INVALID_REQUEST");
                JsonObject place;
                try {
                    // Unlike Google, which can give several results, this answers with the one
                    // nearest known place however far off it is, and gives ZERO_RESULTS only when
                    // there are no places.
                    place = data.nearestPlace(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()));
                } catch (NumberFormatException e) {
                    return of("status", "INVALID_REQUEST");
                }
                if (place == null) return of("status", "ZERO_RESULTS", "results", results);
                results.add(geocodeResult(place));
                return of("status", "OK", "results", results);
            }
            case "maps/api/place/autocomplete/json": {
                List<JsonObject> found = new ArrayList<>(data.searchPlaces(r.q("input")));
                String[] location = r.q("location").split(",");
                if (location.length == 2) {
                    try {
                        final double lat = Double.parseDouble(location[0]), lng = Double.parseDouble(location[1]);
                        found.sort((a, b) -> Double.compare(StandInData.haversine(lat, lng, d(a, "lat", 0), d(a, "lng", 0)),
                                StandInData.haversine(lat, lng, d(b, "lat", 0), d(b, "lng", 0))));
                    } catch (NumberFormatException ignored) {
                    }
                }
                for (JsonObject p : found) {
                    results.add(of("description", StandInData.placeAddress(p), "place_id", s(p, "id"), "types", types(p)));
                }
                return of("status", found.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", results);
            }
            case "maps/api/place/details/json": {
                JsonObject p = StandInData.find(data.places, "id", r.q("placeid"));
                if (p == null) return of("status", "NOT_FOUND");
                JsonObject result = geocodeResult(p);
                result.addProperty("name", s(p, "name").isEmpty() ? s(p, "street") : s(p, "name"));
                result.addProperty("icon", "");
                result.addProperty("website", s(p, "website"));
                result.addProperty("international_phone_number", s(p, "phone"));
                return of("status", "OK", "result", result);
            }
            default:
                return of("status", "INVALID_REQUEST", "error_message", "Unknown service " + r.path);
        }
    }

    private JsonObject geocodeResult(JsonObject p) {
        JsonObject localization = obj(data.config, "localization");
        JsonArray components = new JsonArray();
        addComponent(components, s(p, "name"), "point_of_interest", "establishment");
        addComponent(components, s(p, "street"), "route");
        addComponent(components, s(p, "area"), "locality", "political");
        addComponent(components, s(p, "postcode"), "postal_code");
        JsonObject country = of("long_name", s(localization, "countryLongName"), "short_name", s(localization, "countryShortCode"));
        JsonArray countryTypes = new JsonArray();
        countryTypes.add("country");
        countryTypes.add("political");
        country.add("types", countryTypes);
        components.add(country);
        return of("formatted_address", StandInData.placeAddress(p), "place_id", s(p, "id"), "types", types(p),
                "address_components", components,
                "geometry", of("location", of("lat", d(p, "lat", 0), "lng", d(p, "lng", 0)), "location_type", "APPROXIMATE"));
    }

    private static void addComponent(JsonArray components, String name, String... types) {
        if (name.isEmpty()) return;
        JsonArray t = new JsonArray();
        for (String type : types) t.add(type);
        components.add(of("long_name", name, "short_name", name, "types", t));
    }

    private static JsonArray types(JsonObject p) {
        JsonArray t = new JsonArray();
        t.add(s(p, "name").isEmpty() ? "street_address" : "point_of_interest");
        return t;
    }

    // ---- PayPal REST --------------------------------------------------------------------------------------

    private Object[] payPal(Req r) {
        JsonObject merchant = obj(obj(data.config, "paymentMethods"), "payPal");
        if (r.path.equals("v1/oauth2/token")) {
            if (!r.method.equals("POST")) return new Object[]{405, of("error", "method_not_allowed")};
            String secret = r.company == null ? r.password : r.password + "@|@" + r.company;
            if (!r.user.equals(s(merchant, "id")) || !secret.equals(s(merchant, "signature"))) {
                return new Object[]{401, of("error", "invalid_client", "error_description", "Client Authentication failed")};
            }
            if (!"client_credentials".equals(s(r.bodyOrEmpty(), "grant_type"))) {
                return new Object[]{400, of("error", "unsupported_grant_type", "error_description", "Grant Type is NULL")};
            }
            String token = "A21AA-standin-" + data.newId();
            payPalTokens.add(token);
            return new Object[]{200, of("scope", "https://uri.paypal.com/services/payments/payment", "access_token", token,
                    "token_type", "Bearer", "app_id", "APP-STANDIN", "expires_in", 32400, "nonce", data.newId())};
        }
        if (r.bearer == null || !payPalTokens.contains(r.bearer)) {
            return new Object[]{401, of("name", "AUTHENTICATION_FAILURE", "message", "Authentication failed due to invalid authentication credentials or a missing Authorization header.")};
        }
        String paymentId = r.path.substring("v1/payments/payment/".length());
        if (paymentId.isEmpty()) return new Object[]{404, of("name", "INVALID_RESOURCE_ID", "message", "Requested resource ID was not found.")};
        JsonArray related = new JsonArray();
        // Any non-empty id counts as an existing payment, and approval follows one server-wide
        // switch, whereas PayPal refuses unknown ids.
        boolean approved = server.isPaid();
        if (approved) {
            String sale = payPalSales.get(paymentId);
            if (sale == null) payPalSales.put(paymentId, sale = "SALE-STANDIN-" + data.newId());
            related.add(of("sale", of("id", sale, "state", "completed", "parent_payment", paymentId)));
        }
        JsonArray transactions = new JsonArray();
        transactions.add(of("related_resources", related));
        return new Object[]{200, of("id", paymentId, "intent", "sale", "state", approved ? "approved" : "created",
                "transactions", transactions)};
    }
}
