/*
 * Drives MainActivity and StickerConfActivity on the phone set up by AppTestBase. It covers
 * start-up when offline, without a camera and with permissions denied, and reading a strip from
 * two matching frames. It also covers registering a result offline, the torch switch, saving the
 * sticker type and leaving on a double back press. Expected texts come from string resources, so
 * the checks do not depend on wording.
 */
package com.ixdeno.sttireaderb10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    @Test
    public void offlineStartShowsCameraScreenWarnsAndHidesHistory() {
        MainActivity activity = startMain(false);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview_main).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recogList).getVisibility());
        assertEquals(app.getString(R.string.activity_main_string_16), latestMessage());
        // The line number set in setUpPhone is stored in local form, without its country code.
        assertEquals("01012345678", DataHome.phoneNo);
        assertEquals(R.drawable.b10, shadowOf(((ImageView) activity.findViewById(R.id.stkImage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutCameraFeatureDialogFinishes() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        // Built directly with the camera feature off, so start-up stops at the missing-camera
        // dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(app.getString(R.string.activity_main_string_5), latestMessage());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsDialogFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 100 is the request code MainActivity uses for its permission request, and the same code
        // must come back below.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        int[] denied = new int[PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Every permission is denied and passed straight to the callback, as the system would pass
        // it.
        activity.onRequestPermissionsResult(100, PERMISSIONS, denied);

        assertEquals(app.getString(R.string.activity_main_string_11), latestMessage());
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recognisesStripAfterTwoMatchingReadsAndCancelResumes() throws Exception {
        MainActivity activity = startMain(false);
        View layoutResult = activity.findViewById(R.id.layoutResult);

        // 60 of the strip's 200 rows are blue, a share of 0.3, and 0.3 * 600 = 180 minutes is
        // shown as "3 hr ".
        feedTwice(activity, stripFrame(60));
        assertEquals(View.VISIBLE, layoutResult.getVisibility());
        assertEquals("3 hr ", ((TextView) activity.findViewById(R.id.txtTime)).getText().toString());
        assertTrue(((ImageView) activity.findViewById(R.id.ivImage)).getDrawable() != null);

        activity.findViewById(R.id.cancel).performClick();
        assertEquals(View.INVISIBLE, layoutResult.getVisibility());
        // Runs what the cancel click posted before new frames are fed.
        idle();
        // 120 blue rows give 0.6 * 600 = 360 minutes, shown as "6 hr ", which shows the first
        // result was not kept.
        feedTwice(activity, stripFrame(120));
        assertEquals(View.VISIBLE, layoutResult.getVisibility());
        assertEquals("6 hr ", ((TextView) activity.findViewById(R.id.txtTime)).getText().toString());
    }

    @Test
    public void offlineRegisterStoresResultAndResumes() throws Exception {
        MainActivity activity = startMain(false);
        feedTwice(activity, stripFrame(60));
        ((EditText) activity.findViewById(R.id.edtMemo)).setText(" near the door ");

        activity.findViewById(R.id.register).performClick();

        assertEquals(app.getString(R.string.activity_main_string_22), latestMessage());
        List<StickerRecogInfo> saved = new DBHelper(app).selectAll();
        assertEquals(1, saved.size());
        // The memo is stored trimmed, and exposureTime holds the minutes derived from the 0.3
        // share.
        assertEquals("near the door", saved.get(0).memo);
        assertEquals(180, saved.get(0).exposureTime);
        assertEquals("B10", saved.get(0).stickerCode);
        assertEquals("01012345678", saved.get(0).phoneNo);
        // Confirming the saved dialog hides the result, and the next feed shows that reading
        // starts again.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutResult).getVisibility());
        feedTwice(activity, stripFrame(60));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutResult).getVisibility());
    }

    @Test
    public void flashSwitchTurnsTorchOnAndOff() throws Exception {
        MainActivity activity = startMain(false);
        ImageView ivFlash = activity.findViewById(R.id.ivFlash);
        Camera camera = camera(activity);

        ivFlash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.switch_on, shadowOf(ivFlash.getDrawable()).getCreatedFromResId());
        ivFlash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.switch_off, shadowOf(ivFlash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void stickerSettingsConfirmSavesAndCancelDoesNot() {
        MainActivity main = startMain(false);
        // Starting from 1 makes a save visible, since only a stored choice can bring back 0 on
        // reload.
        DataHome.stickerType = 1;
        main.findViewById(R.id.stkTypeConf).performClick();
        // The settings screen is started with the Intent that MainActivity sent, captured here.
        Intent intent = shadowOf(main).getNextStartedActivity();

        StickerConfActivity conf = Robolectric.buildActivity(StickerConfActivity.class, intent).setup().get();
        conf.findViewById(R.id.stkType31).performClick();
        // The tapped choice shows as selected before anything is saved.
        assertEquals(R.drawable.select_on, shadowOf(((ImageView) conf.findViewById(R.id.ivType31)).getDrawable()).getCreatedFromResId());
        conf.findViewById(R.id.cancel).performClick();
        // Cancel leaves the static value untouched.
        assertEquals(1, DataHome.stickerType);

        conf = Robolectric.buildActivity(StickerConfActivity.class, intent).setup().get();
        conf.findViewById(R.id.stkType31).performClick();
        conf.findViewById(R.id.register).performClick();
        assertTrue(conf.isFinishing());
        // Resetting the static before initData makes the check read the stored preference rather
        // than the in-memory value.
        DataHome.stickerType = 1;
        DataHome.initData(app);
        assertEquals(0, DataHome.stickerType);
    }

    @Test
    public void secondBackPressWithinTwoSecondsFinishes() {
        MainActivity activity = startMain(false);

        activity.onBackPressed();
        // The first press only shows a toast and keeps the activity open.
        assertEquals(app.getString(R.string.activity_main_string_18), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
