package com.ixdeno.sttireaderb10;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that talk to the server: runs a request off the UI thread under a progress dialog.
 */
public class AppCompatActivityExt extends AppCompatActivity {
    /**
     * The server's message for the last failed request; null gives the generic message.
     */
    protected String mReqErrString = null;

    public interface XASyncTaskInterface {
        boolean onAsyncTaskDo();
        void onAsyncTaskEnd(boolean result);
    }

    public void doAsyncTask(Context context, String title, String message, XASyncTaskInterface task) {
        new XAsyncTask(context, title, message, task).execute();
    }

    private static class XAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final XASyncTaskInterface task;
        private final ProgressDialog progressDialog;

        XAsyncTask(Context context, String title, String message, XASyncTaskInterface task) {
            this.task = task;
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return task.onAsyncTaskDo();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            task.onAsyncTaskEnd(result);
        }
    }
}
