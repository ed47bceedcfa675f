package com.taldelor.api.net.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON reply of an HTTP command.
 */
public class JsonResponse extends JSONObject {

    /**
     * Throws JSONException when the text does not parse as a JSON object.
     */
    public JsonResponse(String json) throws JSONException {
        super(json);
    }
}
