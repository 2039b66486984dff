/*
 * Runs the app's server jobs against the Python server started by AppTestBase. It covers
 * registering a result online, the error shown when the server is gone, paging through a phone's
 * history, and opening and deleting a record. It also covers the server message for an unknown
 * record and the server settings form. Records are mostly created straight through XHttpRequester,
 * and results are checked both on screen and by asking the server again.
 */
package com.ixdeno.sttireaderb10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ServerJobsTest extends AppTestBase {
    private static final String PHONE = "01012345678";

    private static String jpeg() {
        Robolectric.buildActivity(MainActivity.class); // MainActivity's class loads native-lib, which serves OpenCV
        MatOfByte bytes = new MatOfByte();
        // A 40x20 red BGR image, encoded as JPEG and then Base64, gives a small valid picture to
        // store with a record.
        Imgcodecs.imencode(".jpg", new Mat(20, 40, CvType.CV_8UC3, new Scalar(0, 0, 255)), bytes);
        return Base64.encodeToString(bytes.toArray(), Base64.DEFAULT);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecogHistoryActivity openHistory(String phone) {
        // Set before building, since the history screen loads the records of DataHome.phoneNo when
        // it starts; idle then lets that request finish.
        DataHome.phoneNo = phone;
        RecogHistoryActivity history = Robolectric.buildActivity(RecogHistoryActivity.class).setup().get();
        idle();
        return history;
    }

    @Test
    public void onlineRegisterSendsResultToServer() throws Exception {
        startServer();
        MainActivity activity = startMain(true);
        // 60 blue rows of 200 again give 180 minutes, which the server must store as duration
        // "180".
        feedTwice(activity, stripFrame(60));
        ((EditText) activity.findViewById(R.id.edtMemo)).setText("shelf 2");

        activity.findViewById(R.id.register).performClick();
        idle();

        assertEquals(app.getString(R.string.activity_main_string_39), latestMessage());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutResult).getVisibility());
        // Asks for page 1 of size 10 for this phone and sticker; on the server started for this
        // test, the only record is the one just sent.
        JSONObject item = data(XHttpRequester.getRecogDataList(PHONE, "B10", 1, 10)).getJSONArray("items").getJSONObject(0);
        assertEquals("180", item.getString("duration"));
        assertEquals("shelf 2", data(XHttpRequester.getRecogData(item.getString("recogIdx"))).getString("memo"));
    }

    @Test
    public void onlineRegisterWithServerStoppedShowsGenericError() throws Exception {
        startServer();
        MainActivity activity = startMain(true);
        // Stopping the server after start-up makes the register request fail to connect with no
        // server message, so the generic text appears.
        stopServer();
        feedTwice(activity, stripFrame(60));

        activity.findViewById(R.id.register).performClick();
        idle();

        assertEquals(app.getString(R.string.activity_main_string_42), latestMessage());
    }

    @Test
    public void historyPagesThroughThePhoneRecords() throws Exception {
        startServer();
        // 11 records with a page size of 10 give two pages, with 10 rows and then 1.
        for (int i = 0; i < 11; i++) {
            XHttpRequester.registerRecogData("B10", "202612171020" + (10 + i), PHONE, 60 + i, 600, "", "");
        }
        RecogHistoryActivity history = openHistory(PHONE);
        ListView body = history.findViewById(R.id.lvListBody);

        assertEquals("1 / 2", text(history, R.id.txtPage));
        assertEquals(10, body.getAdapter().getCount());
        assertFalse(history.findViewById(R.id.prev).isEnabled());
        assertTrue(history.findViewById(R.id.next).isEnabled());
        history.findViewById(R.id.next).performClick();
        idle();
        assertEquals("2 / 2", text(history, R.id.txtPage));
        assertEquals(1, body.getAdapter().getCount());
        // The one row on page 2 holds between 60 and 70 minutes and shows as "1 hr ".
        assertEquals("1 hr ", ((RecogHistoryActivity.Listviewitem) body.getAdapter().getItem(0)).getExposureTime());
        assertTrue(history.findViewById(R.id.prev).isEnabled());
        assertFalse(history.findViewById(R.id.next).isEnabled());

        // A phone with no records gets the no-records message instead of a list.
        openHistory("0109999");
        assertEquals(app.getString(R.string.activity_recog_history_string_13), latestMessage());
    }

    @Test
    public void detailShowsRecordAndDeleteReloadsHistory() throws Exception {
        startServer();
        XHttpRequester.registerRecogData("B10", "20261216080000", PHONE, 90, 600, jpeg(), "older");
        XHttpRequester.registerRecogData("B10", "20261217102030", PHONE, 180, 600, jpeg(), "by the door");
        RecogHistoryActivity history = openHistory(PHONE);
        ListView body = history.findViewById(R.id.lvListBody);

        // Item 0 is the later record, as the detail below shows, so the list puts the newest
        // record first.
        shadowOf(body).performItemClick(0);
        Intent intent = shadowOf(history).getNextStartedActivityForResult().intent;
        ActivityController<RecogDetailActivity> controller = Robolectric.buildActivity(RecogDetailActivity.class, intent).setup();
        RecogDetailActivity detail = controller.get();
        idle();

        // The stored timestamp is shown with date and time separators, and the phone number with
        // its middle digits masked.
        assertEquals("2026-12-17 10:20:30", text(detail, R.id.tvRegDate));
        assertEquals("010-1***-5678", text(detail, R.id.tvRegDevice));
        assertEquals("B10", text(detail, R.id.tvStickerCode));
        assertEquals("3 hr ", text(detail, R.id.tvExposureTime));
        // A max time of 600 minutes is shown as more than 10 hours.
        assertEquals("More than 10 hr ", text(detail, R.id.tvMaxTime));
        assertEquals("by the door", text(detail, R.id.tvMemo));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutMemo).getVisibility());
        assertNotNull(((ImageView) detail.findViewById(R.id.ivImage)).getDrawable());

        detail.findViewById(R.id.remove).performClick();
        // The first OK confirms the delete; the second dismisses the success message, which
        // finishes the screen.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.activity_recog_detail_string_10), latestMessage());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        // The detail screen is torn down before its result reaches history, as it would be on a
        // device; history then reloads.
        controller.pause().stop().destroy();
        shadowOf(history).receiveResult(intent, shadowOf(detail).getResultCode(), null);
        idle();

        assertEquals(1, body.getAdapter().getCount());
        assertEquals("1 / 1", text(history, R.id.txtPage));
        // "1" is the server's answer for a record that no longer exists.
        assertEquals("1", XHttpRequester.getJsonToData(XHttpRequester.getRecogData(intent.getStringExtra("recogIdx"))).result);
    }

    @Test
    public void detailOfUnknownRecordShowsServerMessage() throws Exception {
        startServer();
        Intent intent = new Intent(app, RecogDetailActivity.class).putExtra("recogIdx", "77");
        Robolectric.buildActivity(RecogDetailActivity.class, intent).setup();
        idle();

        // The server's own error text is shown as it is, rather than the generic message.
        assertEquals("no record with recogIdx 77", latestMessage());
    }

    @Test
    public void serverSettingsRefuseBadFieldsAndSaveGoodOnes() throws Exception {
        startServer();
        DataHome.setServerConfigure(app, "localhost", 8080);
        ServerConfActivity conf = Robolectric.buildActivity(ServerConfActivity.class).setup().get();
        EditText etUri = conf.findViewById(R.id.etUri), etPort = conf.findViewById(R.id.etPort);
        // Each row holds the uri, the port, the field that must show the error and the expected
        // message; an empty uri, an empty port and port 0 are all refused.
        Object[][] refused = { { "", "80", etUri, R.string.activity_server_conf_string_1 },
                { "localhost", "", etPort, R.string.activity_server_conf_string_2 },
                { "localhost", "0", etPort, R.string.activity_server_conf_string_3 } };
        for (Object[] input : refused) {
            etUri.setText((String) input[0]);
            etPort.setText((String) input[1]);
            conf.findViewById(R.id.register).performClick();
            assertEquals(app.getString((Integer) input[3]), ((EditText) input[2]).getError().toString());
            ((EditText) input[2]).setError(null);
            assertFalse(conf.isFinishing());
        }

        etUri.setText("127.0.0.1");
        etPort.setText("" + serverPort);
        conf.findViewById(R.id.register).performClick();

        assertTrue(conf.isFinishing());
        // An answer from the new address shows the saved settings are already in use.
        assertEquals("0", XHttpRequester.getJsonToData(XHttpRequester.getAppVersion(17)).result);
        // Wiping the statics means initData must read the settings back from preferences.
        DataHome.srvURL = null;
        DataHome.srvPort = 0;
        DataHome.initData(app);
        assertEquals("127.0.0.1", DataHome.srvURL);
        assertEquals(serverPort, DataHome.srvPort);
    }
}
