/*
 * Robolectric tests of the startup flow in MainActivity against a test server started per test.
 * When the server is given --ver 18, the first alert offers an update: accepting downloads the
 * served APK and starts an installer, and declining moves on to the upload prompt. Records saved
 * offline through DBHelper are then uploaded, and are deleted locally only when the upload
 * succeeds.
 */
package com.ixdeno.sttireaderb10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UpdateUploadTest extends AppTestBase {
    /**
     * Builds one offline record with fixed fields and an empty image string; exposureTime and the
     * matching memo are what make two saved records differ.
     */
    private void saveOffline(DBHelper db, int exposureTime) {
        StickerRecogInfo info = new StickerRecogInfo();
        info.stickerCode = "B10";
        info.regDate = "20261201090000";
        info.phoneNo = "0100000";
        info.stickerMaxTime = 600;
        info.exposureTime = exposureTime;
        info.imgString = "";
        info.memo = "saved " + exposureTime;
        db.add(info);
    }

    @Test
    public void newerVersionOffersUpdateThatDownloadsAndStartsInstaller() throws Exception {
        File apk = File.createTempFile("stti-update", ".apk");
        byte[] content = new byte[5000];
        new java.util.Random(7).nextBytes(content);
        Files.write(apk.toPath(), content);
        startServer("--ver", "18", "--apk", apk.getPath());
        MainActivity activity = startMain(true);

        assertEquals(app.getString(R.string.activity_main_string_35), latestMessage());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Intent install = null;
        // The download finishes off the main thread, so this polls up to 200 times 50 ms, about 10
        // seconds, for the installer intent.
        for (int i = 0; i < 200 && install == null; i++) {
            Thread.sleep(50);
            install = shadowOf(activity).getNextStartedActivity();
        }

        assertNotNull(install);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK must land in the app's files directory and be exposed through the fileprovider
        // URI, never in external storage.
        assertEquals("content://com.ixdeno.sttireaderb10.fileprovider/files/sTTIReaderB10.apk", install.getData().toString());
        assertArrayEquals(content, Files.readAllBytes(new File(app.getFilesDir(), "sTTIReaderB10.apk").toPath()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "sTTIReaderB10.apk").exists());
    }

    @Test
    public void failedDownloadClosesProgressDialog() throws Exception {
        // No --apk is given, so the download is expected to fail.
        startServer("--ver", "18");
        MainActivity activity = startMain(true);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls up to 100 times 50 ms, idling the looper each time so the posted dismissal can
        // run.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }

        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sameVersionGoesOnToUploadSavedResultsOneByOne() throws Exception {
        DBHelper db = new DBHelper(app);
        saveOffline(db, 120);
        saveOffline(db, 240);
        startServer();
        startMain(true);

        assertEquals(app.getString(R.string.activity_main_string_27), latestMessage());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Idling lets the queued uploads run before the counts are checked.
        idle();

        assertEquals(app.getString(R.string.activity_main_string_32), latestMessage());
        assertEquals(0, db.selectAll().size());
        // Both records reach the server, so the query returns two items.
        assertEquals(2, data(XHttpRequester.getRecogDataList("01012345678", "", 1, 10)).getJSONArray("items").length());
    }

    @Test
    public void laterThenFailedUploadShowsErrorAndKeepsRecord() throws Exception {
        DBHelper db = new DBHelper(app);
        saveOffline(db, 120);
        startServer("--ver", "18");
        startMain(true);

        assertEquals(app.getString(R.string.activity_main_string_35), latestMessage());
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.activity_main_string_27), latestMessage());
        // With the server stopped, the confirmed upload fails and the record stays in the
        // database.
        stopServer();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.activity_main_string_42), latestMessage());
        assertEquals(1, db.selectAll().size());
    }
}
