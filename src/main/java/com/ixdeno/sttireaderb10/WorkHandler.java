/*
 * Schedules work on the handler's looper and dispatches each message ID to the matching
 * MainActivity callback. Each scheduling method first removes any pending message of its ID, so at
 * most one of each waits in the queue; pause cancels only a pending recognition.
 */
package com.ixdeno.sttireaderb10;

import android.os.Handler;
import android.os.Message;

public class WorkHandler extends Handler {
    private static final int ID_RECOG = 1;
    private static final int ID_RECOG_RETRY = 2;
    private static final int ID_UPLOAD_NEXT = 3;
    private MainActivity mainActivity = null;

    public WorkHandler(MainActivity activity) {
        mainActivity = activity;
    }

    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case ID_RECOG:
                mainActivity.onRecognize();
                break;
            case ID_RECOG_RETRY:
                mainActivity.onRecogRetry();
                break;
            case ID_UPLOAD_NEXT:
                mainActivity.uploadLocalDataNext(true);
                break;
        }
    }

    public void resume() {

    }

    public void pause() {
        removeMessages(ID_RECOG);
    }

    public void recognize() {
        removeMessages(ID_RECOG);
        sendEmptyMessage(ID_RECOG);
    }

    /**
     * Retries are delayed 200 ms and uploads 100 ms, so repeated calls within that window collapse
     * into one run.
     */
    public void recognizeRetry() {
        removeMessages(ID_RECOG_RETRY);
        sendEmptyMessageDelayed(ID_RECOG_RETRY, 200);
    }

    public void uploadLocalDataNext() {
        removeMessages(ID_UPLOAD_NEXT);
        sendEmptyMessageDelayed(ID_UPLOAD_NEXT, 100);
    }
}
