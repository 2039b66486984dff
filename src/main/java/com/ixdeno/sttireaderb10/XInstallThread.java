/*
 * Downloads the file at path into the app's internal files directory under name on a background
 * thread, updates the given ProgressDialog as bytes arrive, then starts the package installer. The
 * dialog is dismissed both after the download and on any exception. From Android 7.0 the installer
 * gets a FileProvider content URI with a read grant; earlier versions get a plain file URI.
 */
package com.ixdeno.sttireaderb10;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class XInstallThread extends Thread {
    private Activity act;
    private String name;
    private String path;
    private ProgressDialog asyncDialog;

    public XInstallThread(Activity act, String name, String path, ProgressDialog dialog ) {
        this.act = act;
        this.name = name;
        this.path = path;
        this.asyncDialog = dialog;
    }

    /**
     * The authority must match a FileProvider declared in the manifest, or getUriForFile throws
     * IllegalArgumentException.
     */
    private void installNew(String filePath) {
        File file = new File( filePath );
        Intent intent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = "com.ixdeno.sttireaderb10.fileprovider";
            Uri contentUri = FileProvider.getUriForFile(act, authority, file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(contentUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            file.setReadable(true, false); // before SDK 24 the installer reads the file itself; only this app can write it
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        act.startActivity(intent);
    }

    private void downloadNew() {
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.connect();

            File dirFile = act.getFilesDir();
            File file = new File(dirFile, name);

            FileOutputStream fos = new FileOutputStream(file);
            InputStream is = conn.getInputStream();

            int len = 0;
            // getContentLength is -1 when the server sends no length, so progress max and the
            // completeness check below depend on it.
            int total = conn.getContentLength();
            byte[] buf = new byte[1024];
            int sofar = 0;

            asyncDialog.setMax(total);
            // read returns -1 at end of stream, ending the loop; each chunk of up to 1024 bytes
            // advances the progress bar.
            while( (len = is.read(buf)) > 0 ) {
                fos.write(buf, 0, len);
                sofar += len;
                asyncDialog.setProgress( sofar );
            }

            fos.close();
            asyncDialog.dismiss();

            // Install only when the whole file was received (or its length was not declared)
            if( total < 0 || sofar == total ){
                installNew( file.getPath() );
            }

        } catch (Exception e) {
            e.printStackTrace();
            asyncDialog.dismiss();
        }
    }

    @Override
    public void run() {
        downloadNew();
    }
}
