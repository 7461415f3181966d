/*
 * Converts runtime failures and replies into values the channel layer can answer with. logFailure
 * and createFailure wrap a Throwable as a Kotlin Result failure object. parseResult turns a
 * runtime reply string into a JSONObject or throws a tagged IllegalStateException. jsonToMap and
 * jsonValue recursively turn JSON into LinkedHashMaps, ArrayLists and plain values. currentStatus
 * copies the shared TunService state under its lock.
 */
package app.common;

import android.util.Log;

import app.runtime.TunServiceState;
import app.runtime.TunServiceStatus;

import com.eldelio.client.TunService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import kotlin.ResultKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Failure and runtime-reply helpers. A failure is returned as Kotlin's unboxed Result.Failure.
 */
public class ExceptionLogger {
    /**
     * The error is passed as the attached throwable so its stack trace is logged; String.valueOf
     * turns a null message into the text null instead of failing.
     */
    public static Object logFailure(Throwable error) {
        Log.e("EldeLio", String.valueOf(error.getMessage()), error);
        return createFailure(error);
    }

    public static Object createFailure(Throwable error) {
        return ResultKt.createFailure(error);
    }

    /** The runtime answers with a JSON object; anything else is a decode error. */
    public static JSONObject parseResult(String reply) {
        try {
            return new JSONObject(reply);
        } catch (JSONException | NullPointerException error) {
            throw new IllegalStateException(
                    "EldeLioError v1|code=unknown|stage=ipc_decode|message=无法解析运行时响应：" + reply, error);
        }
    }

    public static LinkedHashMap<String, Object> jsonToMap(JSONObject json) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt keeps nested objects and arrays, which jsonValue converts in turn; the map's
            // order follows json.keys().
            map.put(key, jsonValue(json.opt(key)));
        }
        return map;
    }

    public static Object jsonValue(Object value) {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(jsonValue(array.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, and strings, numbers and booleans pass through
        // unchanged; for example [1, null, {"a": true}] becomes a list of 1, null and a map with
        // a=true.
        return value == JSONObject.NULL ? null : value;
    }

    public static TunServiceStatus currentStatus() {
        TunServiceState state = TunService.state;
        // Phase and error are read together under the state's lock, so the pair comes from one
        // moment and is never half-updated by another thread.
        synchronized (state) {
            return new TunServiceStatus(state.phase, state.error);
        }
    }
}
