/*
 * Holds one parsed server reply: result code, data payload and message text.
 */
package com.ixdeno.sttireaderb10;

import org.json.JSONObject;

public class JsonResponseData {
    public String result;
    public String data;
    public String message;
    public JSONObject mObject;
}
