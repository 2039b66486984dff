/*
 * Sends JSON POST requests to the server named by DataHome.srvURL and srvPort, choosing the
 * operation by the command query parameter. Each public API method puts its fields into an object,
 * the JSONObject overload of request nests it under a "data" key, and the String overload performs
 * the HTTP exchange and returns the body text. getJsonToData then turns such a body into a
 * JsonResponseData with result, message and data fields.
 */
package com.ixdeno.sttireaderb10;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class XHttpRequester {
        /**
         * readLine drops line terminators, so a multi-line body is joined into one line without
         * newlines.
         */
        private static String convertInputStreamToString(InputStream inputStream) throws IOException{
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream, "utf8"));
            String result = "", line;

            while((line = bufferedReader.readLine()) != null) {
                result += line;
            }

            inputStream.close();
            return result;
        }

    /**
     * Returns an empty string on any failure; a non-2xx status makes getInputStream throw, so
     * error bodies also become "". Content-Length uses the UTF-8 byte count, which exceeds the
     * character count for non-ASCII text.
     */
    private static String request(String command, String data) {
        String requestUrl = "http://" + DataHome.srvURL + ":" + DataHome.srvPort + command;
        String result = "";
        HttpURLConnection conn = null;
        Log.d(DataHome.TAG, requestUrl + ", len: " + data.length() + ", " + data);

        try {
            URL url = new URL(requestUrl);
            OutputStream os = null;
            byte[] outputInBytes = data.getBytes("UTF-8");

            conn = (HttpURLConnection)url.openConnection();

            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept",	 "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
            conn.setDoOutput( true );
            os = conn.getOutputStream();
            os.write( outputInBytes );
            os.close();

            InputStream  inputStream = conn.getInputStream();

            if( inputStream != null ) {
                result = convertInputStreamToString( inputStream );
            }

            conn.disconnect();
        } catch (Exception ex) {
            Log.d(DataHome.TAG, "http-err:  " + ex.getMessage());
            ex.printStackTrace();
            if (conn != null) conn.disconnect();
        }

        return  result;
    }

    /**
     * A body without "result", or an empty body from a failed request, throws JSONException and
     * returns null. A missing "message" leaves that field at its default, and a missing "data"
     * sets it to null.
     */
    public static JsonResponseData getJsonToData( String jsonString  ) {
        JsonResponseData data = null;

        try {
            data = new JsonResponseData();
            data.mObject = new JSONObject(jsonString);
            data.result = data.mObject.get("result").toString();

            try {
                data.message = data.mObject.get("message").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Object objData = data.mObject.get("data");
                data.data = (objData == null) ? null : objData.toString();
            } catch (Exception e) {
                data.data = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
        }

        return data;
    }

    /**
     * Produces a body of the form {"data": {...fields...}}; returns null only if building the JSON
     * fails, while HTTP failures come back as "".
     */
    private static String request(String command, JSONObject jsonObject) {
        try {
            JSONObject rootObject = new JSONObject();

            rootObject.accumulate("data", jsonObject);

            String s = request(command, rootObject.toString());
            Log.d(DataHome.TAG, "res: " + ((s == null) ? "null": s));

            return s;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Numeric values travel as decimal strings under the keys "duration" and "maxtime".
     */
    public static String registerRecogData(String stickerCode, String recogDate, String phone, int exposureTime, int maxTime, String image, String memo) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.accumulate("stickerCode", stickerCode);
            jsonObject.accumulate("recogDate", recogDate);
            jsonObject.accumulate("phone", phone);
            jsonObject.accumulate("duration", Integer.toString(exposureTime));
            jsonObject.accumulate("maxtime", Integer.toString(maxTime));
            jsonObject.accumulate("image", image);
            jsonObject.accumulate("memo", memo);

            return request("/joyoso/api/recog.php?command=SAVE2", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * page and pageSize are sent as decimal strings, like every number in these requests.
     */
    public static String getRecogDataList(String phone, String stickerCode, int page, int pageSize) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.accumulate("phone", phone);
            jsonObject.accumulate("stickerCode", stickerCode);
            jsonObject.accumulate("page", Integer.toString(page));
            jsonObject.accumulate("pageSize", Integer.toString(pageSize));

            return request("/joyoso/api/recog.php?command=LIST", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getRecogData(String recogIdx) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.accumulate("recogIdx", recogIdx);

            return request("/joyoso/api/recog.php?command=INFO", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String deleteRecogData(String recogIdx) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.accumulate("recogIdx", recogIdx);

            return request("/joyoso/api/recog.php?command=DELETE", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getAppVersion(int versionCode) {
        try {
            JSONObject jsonObject = new JSONObject();

            // Radix 10 gives the same text as Integer.toString(versionCode).
            jsonObject.accumulate("ver", Integer.toString(versionCode, 10));

            return request("/joyoso/api/recog.php?command=CHECKVER", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
