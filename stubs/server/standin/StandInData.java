package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the company server's database: reads stubs/data/standin-data.json (config, car types with their
 * price rules, drivers, cars, driver-to-car positions, places, notification templates, vouchers, terms, accounts)
 * and keeps the accounts, cards, bookings and ratings made while it runs in memory. Also holds the JSON, filter
 * ("q") and distance helpers the handlers share.
 */
final class StandInData {

    static final String DATA_FILE = "standin-data.json";

    final JsonObject file;
    final String companyId;
    final String companyNumber;
    final JsonObject config;
    final List<JsonObject> accounts = new ArrayList<>();
    final List<JsonObject> cards = new ArrayList<>();
    final List<JsonObject> bookings = new ArrayList<>();
    final List<JsonObject> ratings = new ArrayList<>();
    final List<JsonObject> carTypes;
    final List<JsonObject> drivers;
    final List<JsonObject> cars;
    final List<JsonObject> driverToCar;
    final List<JsonObject> places;
    final List<JsonObject> templates;
    final List<JsonObject> vouchers;
    final List<JsonObject> adRules;
    /** Every email, SMS and notification the server "sent", newest last, as readable lines. */
    final List<String> outbox = new ArrayList<>();
    final List<JsonObject> errorReports = new ArrayList<>();
    private int lastId = 1000;

    StandInData(JsonObject file) {
        this.file = file;
        JsonObject company = file.getAsJsonObject("company");
        companyId = s(company, "id");
        companyNumber = s(company, "number");
        config = file.getAsJsonObject("config");
        carTypes = list("carTypes");
        drivers = list("drivers");
        cars = list("cars");
        driverToCar = list("driverToCar");
        places = list("places");
        templates = list("notificationTemplates");
        vouchers = list("vouchers");
        adRules = list("adRules");
        accounts.addAll(list("accounts"));
        ratings.addAll(list("ratings"));
    }

    /** A copy of one of the data file's lists, so what the server changes stays in memory. */
    private List<JsonObject> list(String key) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement e : arr(file, key)) records.add(e.getAsJsonObject().deepCopy());
        return records;
    }

    static StandInData load() {
        try (InputStream in = StandInData.class.getResourceAsStream("/" + DATA_FILE)) {
            String text;
            if (in != null) {
                text = new String(readAll(in), StandardCharsets.UTF_8);
            } else {
                text = new String(Files.readAllBytes(new File("stubs/data/" + DATA_FILE).toPath()), StandardCharsets.UTF_8);
            }
            return new StandInData(JsonParser.parseString(text).getAsJsonObject());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Ids are numeric strings, unique over every kind of record the server creates. */
    synchronized String newId() {
        return String.valueOf(++lastId);
    }

    static JsonObject find(List<JsonObject> records, String key, String value) {
        for (JsonObject o : records) if (s(o, key).equals(value)) return o;
        return null;
    }

    // ---- JSON helpers -------------------------------------------------------------------------------------

    /** The value as a string: "" for missing or null, numbers and booleans as written. */
    static String s(JsonObject o, String key) {
        if (o == null) return "";
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String key, double fallback) {
        try {
            String v = s(o, key);
            return v.isEmpty() ? fallback : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static JsonObject obj(JsonObject o, String key) {
        if (o != null && o.has(key) && o.get(key).isJsonObject()) return o.getAsJsonObject(key);
        return new JsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        if (o != null && o.has(key) && o.get(key).isJsonArray()) return o.getAsJsonArray(key);
        return new JsonArray();
    }

    static JsonObject of(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            String k = (String) keysAndValues[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    /** Money and distances go out as plain decimal strings, as the app's models hold them. */
    static String money(double v) {
        return String.format(Locale.US, "%.2f", Math.round(v * 100) / 100.0);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    static Date date(String text) {
        for (String f : DATE_FORMATS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(f, Locale.US);
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    // ---- filters: q=[{"key":"Model.field","value":[...],"op":"="}] ---------------------------------------

    /**
     * The value a filter key names in a record: "Model.field" reads record.Model.field when the record nests that
     * model (bookings), else record.field when Model is the record's own model; an alias may rename the key first.
     */
    static String field(JsonObject record, String key, String model, String[][] aliases) {
        for (String[] alias : aliases) if (alias[0].equals(key)) key = alias[1];
        int dot = key.indexOf('.');
        if (dot < 0) return record.has(key) ? s(record, key) : null;
        String m = key.substring(0, dot), f = key.substring(dot + 1);
        if (record.has(m) && record.get(m).isJsonObject()) {
            JsonObject inner = record.getAsJsonObject(m);
            return inner.has(f) ? s(inner, f) : null;
        }
        if (m.equals(model)) return record.has(f) ? s(record, f) : null;
        return null;
    }

    /** True when every filter holds; a filter with several values holds when any of them does. */
    static boolean matches(JsonObject record, JsonArray filters, String model, String[][] aliases) {
        if (filters == null) return true;
        for (JsonElement e : filters) {
            JsonObject filter = e.getAsJsonObject();
            String actual = field(record, s(filter, "key"), model, aliases);
            if (actual == null) return false;
            String op = filter.has("op") ? s(filter, "op") : "=";
            JsonElement values = filter.get("value");
            List<String> wanted = new ArrayList<>();
            if (values != null && values.isJsonArray()) {
                for (JsonElement v : values.getAsJsonArray()) wanted.add(v.isJsonNull() ? "" : v.getAsString());
            } else if (values != null && !values.isJsonNull()) {
                wanted.add(values.getAsString());
            }
            boolean any = false;
            for (String w : wanted) any |= compare(actual, op, w);
            if (!any) return false;
        }
        return true;
    }

    private static boolean compare(String actual, String op, String wanted) {
        if (op.equalsIgnoreCase("like")) return actual.toLowerCase().contains(wanted.replace("%", "").toLowerCase());
        int c = order(actual, wanted);
        switch (op) {
            case "=": return c == 0;
            case "!=": case "<>": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            default: throw new ApiError(400, "Unknown filter operator " + op);
        }
    }

    /** Numbers compare as numbers, dates as dates, anything else as text. */
    static int order(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException ignored) {
        }
        Date da = date(a), db = date(b);
        if (da != null && db != null) return da.compareTo(db);
        return a.compareTo(b);
    }

    // ---- geography ------------------------------------------------------------------------------------------

    /** Great-circle distance in meters. */
    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Travel time in seconds for a distance in meters at the data file's average speed. */
    long durationFor(double meters) {
        double kmh = d(file, "averageSpeedKmh", 30);
        return Math.round(meters / (kmh * 1000 / 3600));
    }

    JsonObject nearestPlace(double lat, double lng) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonObject p : places) {
            double dist = haversine(lat, lng, d(p, "lat", 0), d(p, "lng", 0));
            if (dist < bestDistance) {
                bestDistance = dist;
                best = p;
            }
        }
        return best;
    }

    /** Places whose name, street, postcode or area contain every word of the text, case ignored. */
    List<JsonObject> searchPlaces(String text) {
        List<JsonObject> found = new ArrayList<>();
        String[] words = text.toLowerCase().trim().split("[\\s,]+");
        for (JsonObject p : places) {
            String hay = (s(p, "name") + " " + s(p, "street") + " " + s(p, "postcode") + " " + s(p, "area")).toLowerCase();
            boolean all = true;
            for (String w : words) all &= hay.contains(w);
            if (all && !text.trim().isEmpty()) found.add(p);
        }
        return found;
    }

    static String placeAddress(JsonObject p) {
        StringBuilder b = new StringBuilder();
        for (String k : new String[]{"name", "street", "area", "postcode"}) {
            if (s(p, k).isEmpty()) continue;
            if (b.length() > 0) b.append(", ");
            b.append(s(p, k));
        }
        return b.toString();
    }
}
