/*
 * Gives each Robolectric test a prepared phone and shared helpers. setUpPhone fakes the camera
 * feature, a line number, media playback and AsyncTask execution. startServer runs the Python
 * recognition server script on a free port and points DataHome at it, and stopServer ends it after
 * each test. startMain launches MainActivity with its camera open, and feedTwice pushes frames
 * built by stripFrame into that camera. idle, press and latestAlert drive and read the resulting
 * dialogs.
 */
package com.ixdeno.sttireaderb10;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

/** Sets up the phone the app runs on under Robolectric, and reads what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS };

    Application app;
    Process server;
    int serverPort;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        // Runs every AsyncTask's background work on the calling thread, so a request is done when
        // execute returns, and idle() then delivers its result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 40 ms length with no preparation delay, so sounds the app
        // plays are known to the shadow and finish quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40, 0));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+821012345678");
    }

    /** Starts the recognition server stand-in on a free port and points the app's server settings at it. */
    void startServer(String... args) throws Exception {
        // Port 0 lets the OS pick a free port; the socket is closed at once so the script can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            serverPort = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/recog_server.py", "--port", "" + serverPort));
        command.addAll(Arrays.asList(args));
        server = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 times at 50 ms, about 5 s, until the port accepts a connection; after
        // that it carries on without error.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", serverPort)) {
                break;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        DataHome.setServerConfigure(app, "localhost", serverPort);
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting for exit frees the port before the next test.
            server.waitFor();
        }
    }

    /** Starts the launcher with every permission granted and the preview surface created. */
    MainActivity startMain(boolean online) {
        if (!online) {
            // A null active network makes the phone report no connection.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SurfaceView surfaceView = activity.findViewById(R.id.camera_preview_main);
        // Robolectric never creates a real surface, so calling surfaceCreated on each registered
        // callback is what makes CameraPreview open the camera.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
        return activity;
    }

    /** Runs what the main looper has due within the next second, as the app's delays are shorter. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The data of a server answer, which must be a success. */
    static JSONObject data(String response) throws Exception {
        JsonResponseData res = XHttpRequester.getJsonToData(response);
        // "0" is the success code; a failing answer stops the test here.
        assertEquals("0", res.result);
        return new JSONObject(res.data);
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Anything else, including the framework ProgressDialog, gives null, and latestMessage
        // then throws NullPointerException.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    static String latestMessage() {
        return ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static Camera camera(MainActivity activity) throws Exception {
        // Reads the private CameraPreview held by MainActivity, then its Camera; the result is
        // null while the camera is closed.
        return (Camera) field(field(activity, "mCameraPreview"), "camera");
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Feeds the same preview frame twice, as two reads in a row (the app reads one frame each 700 ms). */
    static void feedTwice(MainActivity activity, byte[] frame) throws Exception {
        for (int i = 0; i < 2; i++) {
            // Waiting longer than the 700 ms gap makes each frame count as a new read.
            Thread.sleep(750);
            shadowOf(camera(activity)).invokePreviewCallback(frame);
            idle();
        }
    }

    /**
     * A 640x480 NV21 frame: grey, with a 60x200 strip at its centre, blue over blueRows of its 200 rows
     * and red below.
     */
    static byte[] stripFrame(int blueRows) {
        int width = 640, height = 480;
        int[][] rgb = new int[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inStrip = x >= 290 && x < 350 && y >= 140 && y < 340;
                // Columns 290 to 349 and rows 140 to 339 centre the strip in 640x480. With
                // blueRows 60, rows 140 to 199 are blue and rows 200 to 339 red, a blue share of
                // 60/200 = 0.3.
                rgb[y][x] = !inStrip ? 0x808080 : (y < 140 + blueRows ? 0x0000FF : 0xFF0000);
            }
        }
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = rgb[y][x] >> 16, g = (rgb[y][x] >> 8) & 0xff, b = rgb[y][x] & 0xff;
                // Uses limited-range BT.601 coefficients: grey 128,128,128 gives luma 16 + 0.859 *
                // 128 ≈ 126, and both chroma values are 128 because each chroma row of
                // coefficients sums to zero. The byte cast keeps the low 8 bits, so values above
                // 127 still come out right.
                nv21[y * width + x] = (byte) Math.round(16 + 0.257 * r + 0.504 * g + 0.098 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    // Each chroma row spans width bytes, so with x even this 2x2 block's V sits at
                    // x and its U at x+1, which is NV21's order.
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte) Math.round(128 + 0.439 * r - 0.368 * g - 0.071 * b);
                    nv21[uv + 1] = (byte) Math.round(128 - 0.148 * r - 0.291 * g + 0.439 * b);
                }
            }
        }
        return nv21;
    }
}
