/*
 * Edits the server address and port kept in DataHome. onCreate fills both fields from
 * DataHome.srvURL and DataHome.srvPort. Pressing register, or pressing done, go or Enter on the
 * port field, runs attemptRegister. It either marks the first invalid field with an error and
 * focuses it, or saves both values through DataHome.setServerConfigure and closes. Cancel closes
 * without saving.
 */
package com.ixdeno.sttireaderb10;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ServerConfActivity extends AppCompatActivity {
    private EditText etUri = null;
    private EditText etPort = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_server_conf);
        etUri = (EditText) findViewById(R.id.etUri);
        etPort = (EditText) findViewById(R.id.etPort);
        setButtonListener();

        etUri.setText(DataHome.srvURL);
        etPort.setText(Integer.toString(DataHome.srvPort, 10));

        // Only the port field submits from the keyboard; the address field has no editor action
        // listener.
        etPort.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                return testInput(textView, id, keyEvent);
            }
        });
    }

    /**
     * Returns true when it handled the event (done or go from the soft keyboard, or a hardware
     * Enter key event); false lets the default handling run.
     */
    private boolean testInput(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO) {
            attemptRegister();
            return true;
        }
        if(keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER){
            attemptRegister();
            return true;
        }
        return false;
    }

    private void attemptRegister(){
        Util.clearFocus(this);
        String uri = etUri.getText().toString().trim();
        String port = etPort.getText().toString().trim();
        EditText focusView = null;

        boolean cancel = false;
        // Check for a valid uri.
        if (TextUtils.isEmpty(uri)) {
            etUri.setError(getString(R.string.activity_server_conf_string_1));
            focusView = etUri;
            cancel = true;
        } else if (TextUtils.isEmpty(port)) {
            etPort.setError(getString(R.string.activity_server_conf_string_2));
            focusView = etPort;
            cancel = true;
        } else {
            // Stays 0 when parsing fails, which the range check below then rejects.
            int nPort = 0;
            try {
                nPort = Integer.parseInt(port, 10);
            } catch (NumberFormatException e) {
                // Too long for an int: rejected below like zero.
            }
            // Zero, negative and ports above 65535 are rejected.
            if(nPort <= 0 || nPort > 65535)
            {
                etPort.setError(getString(R.string.activity_server_conf_string_3));
                focusView = etPort;
                cancel = true;
            }
        }


        if (cancel) {
            // There was an error; focus the field with the error.
            Util.requestFocus(focusView);
        } else {
            // Parsing again cannot fail here, because the port passed the checks above; for
            // example, "8080" is saved as 8080.
            DataHome.setServerConfigure(getApplicationContext(), uri, Integer.parseInt(port, 10));
            finish();
        }
    }

    protected void setButtonListener(){
        Button cancelButton = (Button)findViewById(R.id.cancel);
        Button registerButton = (Button)findViewById(R.id.register);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptRegister();
            }
        });
    }

}
