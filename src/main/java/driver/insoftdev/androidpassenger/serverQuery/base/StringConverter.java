package driver.insoftdev.androidpassenger.serverQuery.base;

import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson adapter for String fields of server records. The server may send a string field as a
 * number, a boolean or null, while the app calls equals on those fields without null checks. So a
 * JSON null reads as "", and numbers and booleans read as their text ("12", "true"). An object
 * or array is kept as its JSON text.
 */
public class StringConverter extends TypeAdapter<String> {

    @Override
    public String read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return "";
        }
        if (token == JsonToken.BOOLEAN) {
            return Boolean.toString(in.nextBoolean());
        }
        if (token == JsonToken.BEGIN_OBJECT || token == JsonToken.BEGIN_ARRAY) {
            return JsonParser.parseReader(in).toString();
        }
        // Strings, and numbers as they were written ("12" stays "12", not "12.0").
        return in.nextString();
    }

    @Override
    public void write(JsonWriter out, String value) throws IOException {
        out.value(value == null ? "" : value);
    }

}
