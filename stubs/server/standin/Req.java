/*
 * Parses a request once, in the constructor, into fields that handlers then read. The path is
 * percent-decoded up to three more times while an encoded slash, question mark, equals sign,
 * percent or ampersand remains. Query pairs come from both the decoded path and the raw query, and
 * the raw query wins on a clash because it is parsed last. The body becomes a JsonObject from form
 * pairs or JSON, or null when it is neither a form nor a JSON object. The Authorization header
 * fills user, password and company, or bearer. q(), filters(), need() and bodyOrEmpty() read these
 * fields without changing them.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in server (see StandInServer): one request as the company server reads it. The app URL-encodes
 * its whole path, "?" and all ("booking%2F12", "driver_to_car%2Fmonitoring_list%3Ffields%3D..."), so the path is
 * decoded as a whole, a decoded "?" splits off more query parameters, and "//" collapses. Basic auth carries
 * "email:password@|@companyId"; PayPal calls carry a Bearer token or the merchant's Basic id:secret.
 */
final class Req {
    final String method;
    final String path;
    final Map<String, String> query = new LinkedHashMap<>();
    final String rawBody;
    final JsonObject body;
    String user = "";
    String password = "";
    String company;
    String bearer;

    Req(String method, URI uri, Headers headers, byte[] bodyBytes) {
        this.method = method.toUpperCase();
        String decoded = decode(uri.getRawPath(), true);
        for (int pass = 0; pass < 3 && decoded.matches("(?s).*%(2[fF]|3[fF]|3[dD]|25|26).*"); pass++) {
            decoded = decode(decoded, false);
        }
        int mark = decoded.indexOf('?');
        if (mark >= 0) {
            parseQuery(decoded.substring(mark + 1), false);
            decoded = decoded.substring(0, mark);
        }
        path = decoded.replaceAll("/{2,}", "/").replaceAll("^/|/$", "");
        if (uri.getRawQuery() != null) parseQuery(uri.getRawQuery(), true);

        rawBody = new String(bodyBytes, StandardCharsets.UTF_8);
        String type = headers.getFirst("Content-Type");
        if (type != null && type.contains("x-www-form-urlencoded")) {
            body = new JsonObject();
            for (String pair : rawBody.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                body.addProperty(decode(eq < 0 ? pair : pair.substring(0, eq), true), eq < 0 ? "" : decode(pair.substring(eq + 1), true));
            }
        } else {
            JsonObject parsed = null;
            try {
                JsonElement e = JsonParser.parseString(rawBody);
                if (e.isJsonObject()) parsed = e.getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
            body = parsed;
        }

        String auth = headers.getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String creds;
            try {
                creds = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                creds = "";
            }
            int colon = creds.indexOf(':');
            user = colon < 0 ? creds : creds.substring(0, colon);
            password = colon < 0 ? "" : creds.substring(colon + 1);
            int sep = password.lastIndexOf("@|@");
            if (sep >= 0) {
                company = password.substring(sep + 3);
                password = password.substring(0, sep);
            }
        } else if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            bearer = auth.substring(7).trim();
        }
    }

    private void parseQuery(String text, boolean encoded) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(encoded ? decode(key, false) : key, encoded ? decode(value, false) : value);
        }
    }

    /** Percent-decodes leniently: a "%" not followed by two hex digits stays as it is. */
    static String decode(String text, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()
                    && Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                int cp = text.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                if (Character.isSupplementaryCodePoint(cp)) i++;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    String q(String key) {
        String v = query.get(key);
        return v == null ? "" : v;
    }

    /** The "q" filter list, or null when the request has none. */
    JsonArray filters() {
        String text = query.get("q");
        if (text == null || text.isEmpty()) return null;
        for (int pass = 0; pass < 2; pass++) {
            try {
                JsonElement e = JsonParser.parseString(text);
                if (e.isJsonArray()) return e.getAsJsonArray();
                if (e.isJsonObject()) {
                    JsonArray one = new JsonArray();
                    one.add(e);
                    return one;
                }
            } catch (RuntimeException ignored) {
            }
            text = decode(text, false);
        }
        throw new ApiError(400, "The filter q is not valid JSON");
    }

    /** The body's member object, e.g. "Booking" of {"Booking":{...}}; refused when missing. */
    JsonObject need(String key) {
        if (body == null || !body.has(key) || !body.get(key).isJsonObject()) {
            throw new ApiError(400, "The request needs a " + key + " object");
        }
        return body.getAsJsonObject(key);
    }

    JsonObject bodyOrEmpty() {
        return body == null ? new JsonObject() : body;
    }
}
