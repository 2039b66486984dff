package com.ixdeno.sttireaderb10;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings and sticker facts shared by every screen; the settings are kept in SharedPreferences.
 */
public class DataHome {
    public static final String TAG = "sTTIReader";

    private static final String PREFS_NAME = "sttireader";
    private static final String DEFAULT_SRV_URL = "localhost";
    private static final int DEFAULT_SRV_PORT = 8080;

    public static String srvURL = DEFAULT_SRV_URL;
    public static int srvPort = DEFAULT_SRV_PORT;
    public static String phoneNo = null;
    public static int pageSize = 10;

    /**
     * 0 is the B10 sticker, the only type.
     */
    public static int stickerType = 0;
    /**
     * {width, height} that the recognised inner box is normalised to, by sticker type.
     */
    public static final int[][] stkInnerBoxSize = { {200, 50} };

    public static void initData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        srvURL = prefs.getString("srvURL", DEFAULT_SRV_URL);
        srvPort = prefs.getInt("srvPort", DEFAULT_SRV_PORT);
        stickerType = prefs.getInt("stickerType", 0);
        Util.initLocale(context);
    }

    public static void setServerConfigure(Context context, String url, int port) {
        srvURL = url;
        srvPort = port;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("srvURL", url).putInt("srvPort", port).apply();
    }

    public static void setStickerConfigure(Context context, int type) {
        stickerType = type;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt("stickerType", type).apply();
    }

    public static String getStickerCode() {
        return "B10";
    }

    /**
     * Minutes: the B10 sticker reads up to 10 hours.
     */
    public static int getMaxTime() {
        return 600;
    }

    /**
     * Minutes of exposure for the changed (blue) share of the indicator.
     */
    public static int getExposureTime(double rate) {
        return (int) Math.round(rate * getMaxTime());
    }
}
