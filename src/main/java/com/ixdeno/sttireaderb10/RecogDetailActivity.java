/*
 * Shows one recognition record from the server and lets the user delete it. The record is picked
 * by the "recogIdx" intent extra. onCreate binds the views and starts an AsyncReq of type
 * DATA_GET. Its onAsyncTaskDo makes the HTTP call and treats a result of 0 as success;
 * onAsyncTaskEnd then either fills the views through onRecogDataReceive or shows an error dialog.
 * The remove button asks for confirmation and runs a DATA_DELETE request; after a successful
 * delete, a dialog closes the screen. onDestroy turns the removed flag into the activity result
 * for the caller.
 */
package com.ixdeno.sttireaderb10;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class RecogDetailActivity extends AppCompatActivityExt {
    private TextView tvRegDate = null;
    private TextView tvRegDevice = null;
    private TextView tvExposureTime = null;
    private TextView tvStickerCode = null;
    private TextView tvMaxTime = null;
    private ImageView ivImage = null;

    private LinearLayout layoutMemo = null;
    private TextView tvMemo = null;



    /**
     * Starts with only recogIdx from the intent, which both the fetch and the delete request use;
     * onRecogDataReceive then overwrites it with the parsed record.
     */
    private StickerRecogInfo recogInfo = new StickerRecogInfo();
    /**
     * Set only after a successful delete; onDestroy reports it to the caller through the result
     * code.
     */
    private boolean removed = false;

    /**
     * One server request; onAsyncTaskDo performs it and returns success, and onAsyncTaskEnd
     * receives that boolean and updates the UI.
     */
    public class AsyncReq implements AppCompatActivityExt.XASyncTaskInterface{
        private  int    worktype;
        private JsonResponseData resData;

        /**
         * Any worktype other than DATA_DELETE, not only DATA_GET, makes the request fetch the
         * record.
         */
        public static final int DATA_GET = 0;
        public static final int DATA_DELETE = 1;

        public AsyncReq(int nType) {
            worktype = nType;
        }
        @Override
        public boolean onAsyncTaskDo() {
            // Reset so the failure dialog shows only this request's server message, or the default
            // text when there is none.
            mReqErrString = null;
            boolean bRet = false;
            String stJson = null;

            if(worktype != DATA_DELETE)
                stJson = XHttpRequester.getRecogData(recogInfo.recogIdx);
            else
                stJson = XHttpRequester.deleteRecogData(recogInfo.recogIdx);

            // A null reply, or data that getJsonToData cannot turn into a response, leaves bRet
            // false and mReqErrString null, so the dialog falls back to the default message.
            if(stJson != null) {
                resData = XHttpRequester.getJsonToData(stJson);
                if(resData != null){
                    // Result "0" means success; any other code keeps the server's message for the
                    // failure dialog.
                    if(Integer.parseInt(resData.result, 10) == 0)
                        bRet = true;
                    else
                        mReqErrString = resData.message;
                }
            }

            return bRet;
        }

        @Override
        public void onAsyncTaskEnd(boolean bResult) {
            if (bResult) {
            	if(worktype != DATA_DELETE)
            		onRecogDataReceive(resData.data);
            	else{
					// Marked before the dialog is built, so onDestroy reports the delete however
					// the screen ends up closing.
					removed = true;
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(RecogDetailActivity.this, R.style.alertDialogTheme);
					alertDialog.setTitle(R.string.activity_recog_detail_string_9);
					alertDialog.setMessage(R.string.activity_recog_detail_string_10);
					// Not cancelable, so the user can dismiss it only with its button, and that
					// button finishes the activity.
					alertDialog.setCancelable(false);
					alertDialog.setPositiveButton(R.string.activity_recog_detail_string_11, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

					Util.alertDialogShow(alertDialog);
				}
            }
            else {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(RecogDetailActivity.this, R.style.alertDialogTheme);
				alertDialog.setTitle(R.string.activity_recog_detail_string_12);
				// Prefers the server's message; uses the default string when the request failed
				// without one.
				alertDialog.setMessage((mReqErrString == null) ? getString(R.string.activity_recog_detail_string_13) : mReqErrString);
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton(R.string.activity_recog_detail_string_14, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				Util.alertDialogShow(alertDialog);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_recog_detail);
        tvRegDate = (TextView) findViewById(R.id.tvRegDate);
        tvRegDevice = (TextView) findViewById(R.id.tvRegDevice);
        tvExposureTime = (TextView) findViewById(R.id.tvExposureTime);
        tvStickerCode = (TextView) findViewById(R.id.tvStickerCode);
        tvMaxTime = (TextView) findViewById(R.id.tvMaxTime);
        ivImage = (ImageView) findViewById(R.id.ivImage);

		layoutMemo = (LinearLayout) findViewById(R.id.layoutMemo);
		tvMemo = (TextView) findViewById(R.id.tvMemo);
        setButtonListener();

        Intent intent = getIntent();
        // The record is fetched right away with this index; a missing extra leaves recogIdx null
        // for the request.
        recogInfo.recogIdx = intent.getStringExtra("recogIdx");
        doAsyncTask(this, getString(R.string.activity_recog_detail_string_1), getString(R.string.activity_recog_detail_string_2), new AsyncReq(AsyncReq.DATA_GET));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Gives RESULT_CANCELED after a delete; the history screen reloads its page on that code.
		setResult(removed ? RESULT_CANCELED : RESULT_OK);
    }

    protected void setButtonListener(){
        // close 버튼을 눌렀을 경우
        Button	closeButton = (Button)findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // remove 버튼을 눌렀을 경우
        final Button removeButton = (Button)findViewById(R.id.remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Confirmation before the delete: the negative button only closes the dialog, and
                // the positive one starts the DATA_DELETE request.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(RecogDetailActivity.this, R.style.alertDialogTheme);
                alertDialog.setTitle(R.string.activity_recog_detail_string_3);
                alertDialog.setMessage(R.string.activity_recog_detail_string_4);
                alertDialog.setCancelable(false);
                alertDialog.setNegativeButton(R.string.activity_recog_detail_string_5, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.setPositiveButton(R.string.activity_recog_detail_string_6, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes by recogInfo.recogIdx, which after a successful fetch holds the
                        // value the server returned rather than the intent extra.
                        doAsyncTask(RecogDetailActivity.this, getString(R.string.activity_recog_detail_string_7), getString(R.string.activity_recog_detail_string_8), new AsyncReq(AsyncReq.DATA_DELETE));
                    }
                });

                Util.alertDialogShow(alertDialog);

            }
        });
    }

    private void onRecogDataReceive(String stRecogData) {

        try {
            // A missing key or a non-numeric duration or maxtime throws here; the catch below then
            // leaves every later view unfilled.
            JSONObject mObject = new JSONObject(stRecogData);
            recogInfo.recogIdx = mObject.get("recogIdx").toString();
            recogInfo.stickerCode = mObject.get("stickerCode").toString();
            recogInfo.regDate = mObject.get("recogDate").toString();
            recogInfo.phoneNo = mObject.get("phone").toString();
            recogInfo.exposureTime = Integer.parseInt(mObject.get("duration").toString(), 10);
            recogInfo.stickerMaxTime = Integer.parseInt(mObject.get("maxtime").toString(), 10);
   			// The memo key must be present, but its value may be JSON null, which becomes an empty
   			// string and hides the memo row.
   			Object obj = mObject.get("memo");
			recogInfo.memo = (obj != null && obj != JSONObject.NULL) ? obj.toString().trim() : "";

            tvRegDate.setText(recogInfo.regDate);
            tvRegDevice.setText(Util.formatPhone(recogInfo.phoneNo, true));
            tvStickerCode.setText(recogInfo.stickerCode);
            // The maximum time is formatted against itself, and the exposure time against that
            // maximum.
            tvMaxTime.setText(Util.formatExposureTime(recogInfo.stickerMaxTime, recogInfo.stickerMaxTime));
            tvExposureTime.setText(Util.formatExposureTime(recogInfo.stickerMaxTime, recogInfo.exposureTime));

            // The memo row is shown only when the trimmed memo has at least one character;
            // otherwise the layout is removed with GONE.
            if(recogInfo.memo.length() > 0){
				tvMemo.setText(recogInfo.memo);
				layoutMemo.setVisibility(View.VISIBLE);
			} else
				layoutMemo.setVisibility(View.GONE);

            // The "image" value is passed as text to Util.string2Bitmap, and its result goes
            // straight to the image view.
            String jpeg = mObject.get("image").toString();
            Bitmap bitmap = Util.string2Bitmap(jpeg);
            ivImage.setImageBitmap(bitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
