/*
 * Lets the user pick a sticker type and save it to DataHome; one option is offered. onCreate marks
 * the option that matches DataHome.stickerType. Tapping the option's layout selects type 0.
 * Confirm saves stickerType through DataHome.setStickerConfigure and closes, and cancel closes
 * without saving.
 */
package com.ixdeno.sttireaderb10;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class StickerConfActivity extends AppCompatActivity {
    private ImageView ivType31 = null;
    /**
     * The current selection; it is written to DataHome only when confirm is pressed.
     */
    private int stickerType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_sticker_conf);
        ivType31 = (ImageView) findViewById(R.id.ivType31);
        setButtonListener();
        setType(DataHome.stickerType);

    }

    protected void setButtonListener(){
        Button cancelButton = (Button)findViewById(R.id.cancel);
        Button		confirmButton = (Button)findViewById(R.id.register);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DataHome.setStickerConfigure(getApplicationContext(), stickerType);
                finish();
            }
        });

        LinearLayout layout = (LinearLayout)findViewById(R.id.stkType31);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setType(0);
            }
        });


    }

    /**
     * Stores nType and turns on the indicator whose index equals nType. For example, 0 lights
     * ivType31; any other value leaves every indicator off while stickerType still takes that
     * value.
     */
    private void setType(int nType){
        Log.e(DataHome.TAG, "setType, nType: " + nType);
        stickerType = nType;
        // An indicator's index in this array is the sticker type it stands for.
        ImageView[] ivSel = {ivType31};

        for (int i = 0; i < ivSel.length; i++) {
            Log.e(DataHome.TAG, "setType, i: " + i + ", nType: " + nType);
            ivSel[i].setImageResource((i == nType) ? R.drawable.select_on : R.drawable.select_off);
        }
    }
}
