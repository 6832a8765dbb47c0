// Stand-in for the host platform: JSON serialization, done with Gson.
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;

public class SerializationUtils {

    public static String toJsonString(Object object) {
        return new Gson().toJson(object);
    }
}
