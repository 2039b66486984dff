/*
 * Shows a paged list of recognition records for DataHome.phoneNo. Every load goes through AsyncReq
 * LIST_GET, which requests page loadingPage with DataHome.pageSize items per page. On success,
 * onRecogListReceive parses the page number, total pages and items, updates the page label and the
 * prev/next buttons, and refills recogList, the list the body adapter reads. Prev and next set
 * loadingPage relative to curPage before requesting; curPage changes only when a reply is parsed.
 * Tapping a row opens RecogDetailActivity for that record, and a RESULT_CANCELED return reloads
 * loadingPage. A one-row header list uses the same adapter class with white text.
 */
package com.ixdeno.sttireaderb10;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecogHistoryActivity extends AppCompatActivityExt {
    /**
     * Request code for the detail screen; onActivityResult acts only on results carrying it.
     */
    public static final int ACTIVITY_REQUEST_CODE = 10000;

    private TextView txtPage = null;
    Button          prevBtn = null;
    Button          nextBtn = null;
    private ListView lvListHeader = null;
    private ListView lvListBody = null;

    /**
     * curPage starts at 1 and maxPage at 0 until the first reply sets them; loadingPage is the
     * page the next request asks for, so the first load requests page 1.
     */
    private int maxPage = 0, curPage = 1;
    private int loadingPage = curPage;

    /**
     * Built once over recogList; the adapter keeps that list object, so later loads must change
     * its contents rather than assign a new list.
     */
    ListviewAdapter listAdapter;
    ArrayList<Listviewitem> recogList;
    public class AsyncReq implements AppCompatActivityExt.XASyncTaskInterface{
        private  int    worktype;
        private JsonResponseData resData;

        public static final int LIST_GET = 0;

        public AsyncReq(int nType) {
            worktype = nType;
        }
        @Override
        public boolean onAsyncTaskDo() {
            mReqErrString = null;
            boolean bRet = false;
            // Asks for loadingPage, not curPage, so prev and next can request a page before it
            // becomes current. If a request fails, loadingPage keeps the requested number while
            // curPage stays unchanged.
            String stJson = XHttpRequester.getRecogDataList(DataHome.phoneNo, "", loadingPage, DataHome.pageSize);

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
                onRecogListReceive(resData.data);
            }
            else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(RecogHistoryActivity.this, R.style.alertDialogTheme);
                alertDialog.setTitle(R.string.activity_recog_history_string_15);
                // Prefers the server's message; uses the default string when the request failed
                // without one.
                alertDialog.setMessage((mReqErrString == null) ? getString(R.string.activity_recog_history_string_16) : mReqErrString);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(R.string.activity_recog_history_string_17, new DialogInterface.OnClickListener() {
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

        setContentView(R.layout.activity_recog_history);
        txtPage = (TextView) findViewById(R.id.txtPage);
        lvListHeader = (ListView) findViewById(R.id.lvListHeader);
        lvListBody = (ListView) findViewById(R.id.lvListBody);
        // Only the body list gets a click listener; the header row cannot open a detail screen.
        lvListBody.setOnItemClickListener(new RecogItemClickListener());
        setButtonListener();
        initListHeader();

        recogList = new ArrayList<>();

        // The adapter holds this exact list; onRecogListReceive clears and refills it in place so
        // the adapter sees the new rows.
        listAdapter = new ListviewAdapter(this, R.layout.listview_recog_item, recogList);

        lvListBody.setAdapter(listAdapter);
        doAsyncTask(this, getString(R.string.activity_recog_history_string_1), getString(R.string.activity_recog_history_string_2), new AsyncReq(AsyncReq.LIST_GET));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == ACTIVITY_REQUEST_CODE){
            // The detail screen returns RESULT_CANCELED after a delete. The list then reloads
            // loadingPage, the page last requested.
            if(resultCode == RESULT_CANCELED){
                // Reloads loadingPage; after a failed prev or next request, that can differ from
                // the page on screen.
                doAsyncTask(this, getString(R.string.activity_recog_history_string_3), getString(R.string.activity_recog_history_string_4), new AsyncReq(AsyncReq.LIST_GET));
            }
        }
    }

    protected void setButtonListener(){

        // prev 버튼을 눌렀을 경우
        prevBtn = (Button)findViewById(R.id.prev);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPrev();
            }
        });

        // next 버튼을 눌렀을 경우
        nextBtn = (Button)findViewById(R.id.next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNext();
            }
        });

        // close 버튼을 눌렀을 경우
        Button	closeButton = (Button)findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


    }

    private void onPrev() {
        // For example, with curPage 3 this requests page 2; curPage stays 3 until the reply is
        // parsed.
        loadingPage = curPage - 1;
        doAsyncTask(this, getString(R.string.activity_recog_history_string_5), getString(R.string.activity_recog_history_string_6), new AsyncReq(AsyncReq.LIST_GET));
    }

    private void onNext() {
        // For example, with curPage 2 of 5 this requests page 3; nothing moves if the request
        // fails.
        loadingPage = curPage + 1;
        doAsyncTask(this, getString(R.string.activity_recog_history_string_7), getString(R.string.activity_recog_history_string_8), new AsyncReq(AsyncReq.LIST_GET));
    }

    private void initListHeader() {
        ArrayList<Listviewitem> headerList = new ArrayList<Listviewitem>();

        // The header row carries the three column titles, has isHeader set and no record info.
        headerList.add(new Listviewitem(true, getString(R.string.activity_recog_history_string_9), getString(R.string.activity_recog_history_string_10), getString(R.string.activity_recog_history_string_11), null));

        lvListHeader.setAdapter(new ListviewAdapter(this, R.layout.listview_recog_item, headerList));
    }

    private void onRecogListReceive(String data) {
        // Built completely before the field's contents are replaced. It shadows the field, so the
        // two names refer to different lists.
        ArrayList<Listviewitem> recogList = new ArrayList<Listviewitem>();

        // With null or empty data, the page label and buttons keep their old state, but the field
        // list below is still cleared, so the screen shows no rows.
        if(data != null && data.length() > 0){
            try {
                JSONObject mObject = new JSONObject(data);
                curPage = Integer.parseInt(mObject.get("page").toString());
                // The total is parsed as a float and then truncated, for example "3.0" gives 3 and
                // "2.7" gives 2.
                maxPage = (int)Float.parseFloat(mObject.get("totalpage").toString());

                JSONArray mArray = mObject.getJSONArray("items");
                int nLength = mArray.length();
                for(int i=0; i < nLength; i++) {
                    JSONObject jObject = mArray.getJSONObject(i);
                    StickerRecogInfo recogInfo = new StickerRecogInfo();

                    recogInfo.recogIdx = jObject.get("recogIdx").toString();
                    recogInfo.stickerCode = jObject.get("stickerCode").toString();
                    recogInfo.regDate = jObject.get("recogDate").toString();
                    recogInfo.phoneNo = jObject.get("phone").toString();
                    recogInfo.stickerMaxTime = Integer.parseInt(jObject.get("maxtime").toString(), 10);
                    recogInfo.exposureTime = Integer.parseInt(jObject.get("duration").toString(), 10);

                    // The row shows the formatted date, the exposure time formatted against the
                    // maximum, and the sticker code; the whole record is kept for the click
                    // handler.
                    recogList.add(new Listviewitem(false, Util.formatDate(recogInfo.regDate), Util.formatExposureTime(recogInfo.stickerMaxTime, recogInfo.exposureTime), recogInfo.stickerCode, recogInfo));
                }

                // A total of 0 pages or an empty item array both bring up the "no records" dialog;
                // the list is still refreshed below.
                if(maxPage == 0 || recogList.size() == 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.alertDialogTheme);
                    alertDialog.setTitle(R.string.activity_recog_history_string_12);
                    alertDialog.setMessage(R.string.activity_recog_history_string_13);
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(R.string.activity_recog_history_string_14, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    Util.alertDialogShow(alertDialog);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For example, "2 / 5".
            txtPage.setText(curPage + " / " + maxPage);

            // With page 1 of 1, both buttons are disabled; with page 2 of 5, both are enabled.
            prevBtn.setEnabled(curPage > 1);
            nextBtn.setEnabled(curPage < maxPage);
        }

        // Replaces the contents in place, under a lock on that list, so the adapter's reference
        // stays valid.
        synchronized (this.recogList) {
            this.recogList.clear();
            this.recogList.addAll(recogList);
        }

        // Must follow the refill so the ListView rereads the count and rows.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the caller's list, used for both the header and the body; getCount and getView
     * read that list directly on each call.
     */
    public class ListviewAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private ArrayList<Listviewitem> data;
        private int layout;

        public ListviewAdapter(Context context, int layout, ArrayList<Listviewitem> data){
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Listviewitem getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view and inflates a new one only when none is given.
            if(convertView == null){
                convertView = inflater.inflate(layout, parent, false);
            }

            Listviewitem listviewitem = data.get(position);

            TextView tvRegDate = (TextView) convertView.findViewById(R.id.tvRegDate);
            tvRegDate.setText(listviewitem.getRegDate());
            TextView tvExposureTime = (TextView) convertView.findViewById(R.id.tvExposureTime);
            tvExposureTime.setText(listviewitem.getExposureTime());
            TextView tvStickerCode = (TextView) convertView.findViewById(R.id.tvStickerCode);
            tvStickerCode.setText(listviewitem.getStickerCode());

            // Only header rows set a text color (white); other rows keep whatever color the view
            // has.
            if(listviewitem.getIsHeader()) {
                tvRegDate.setTextColor(Color.WHITE);
                tvExposureTime.setTextColor(Color.WHITE);
                tvStickerCode.setTextColor(Color.WHITE);
            }

            return convertView;
        }
    }

    /**
     * One list row: the three display strings plus, for body rows, the record behind them; the
     * header row has null info.
     */
    public class Listviewitem{
        private boolean isHeader;
        private String regDate;
        private String exposureTime;
        private String stickerCode;
        private StickerRecogInfo info;

        public boolean getIsHeader() { return isHeader; }

        public String getRegDate(){
            return regDate;
        }

        public String getExposureTime(){
            return exposureTime;
        }

        public String getStickerCode(){
            return stickerCode;
        }

        public StickerRecogInfo getInfo() {return info;}

        public Listviewitem(boolean isHeader, String regDate, String exposureTime, String stickerCode, StickerRecogInfo info){
            this.isHeader = isHeader;
            this.regDate = regDate;
            this.exposureTime = exposureTime;
            this.stickerCode = stickerCode;
            this.info = info;
        }
    }

    /**
     * Opens the detail screen for the tapped body row's recogIdx; startActivityForResult makes its
     * result reach onActivityResult with ACTIVITY_REQUEST_CODE.
     */
    private class RecogItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Listviewitem listItemData = (Listviewitem) parent.getItemAtPosition(position);

            Intent intent = new Intent(getApplicationContext(), RecogDetailActivity.class);
            intent.putExtra("recogIdx", listItemData.getInfo().recogIdx);
            startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
        }
    }
}
