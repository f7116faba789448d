/*
 * Downloads a map archive into point.zip in the app's external directory while a progress dialog
 * is shown. start checks the URL and sets up a FileProcessor that writes the file and feeds the
 * dialog. It then queues the request with a listener that reports the outcome as a toast, and
 * shows the dialog. Every dismissal of the dialog runs forfeit. The context saved by start is used
 * by the callbacks and by forfeit, so start must come first.
 */
package net.zalsalio.support;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.MainThread;
import android.widget.Toast;

import com.torlevio.toplionkin.mtc14448.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import net.zalsalio.App;
import net.zalsalio.okhttpwrapper.MainThreadListener;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.responce.processors.FileProcessor;
import net.zalsalio.tasks.Tasks;
import net.zalsalio.utils.URLs;

import okhttp3.Response;

public class MapLoader {
    private ProgressDialog progressDialog = null;
    private FileProcessor fileProcessor;
    private Context context;

    @MainThread
    public void start(Context context) {
        this.context = context;
        // new URL only checks that the built address parses; a bad server address ends start with
        // a toast and no dialog.
        final String path = URLs.raw("../files/point.zip");
        try {
            new URL(path);
        } catch (MalformedURLException e) {
            Toast.makeText(context, R.string.server_address_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        final File map = new File(App.getExternalDir(), "point.zip");
        progressDialog = new ProgressDialog(context, android.R.style.Theme_DeviceDefault_Dialog);
        progressDialog.setMessage(context.getString(R.string.loading_map));
        SupportRequest request = SupportRequest.get(path);
        fileProcessor = new FileProcessor(map) {
            @Override
            protected void onPublishProgress(File object, long loaded, long size) {
                super.onPublishProgress(object, loaded, size);
                // Progress is drawn only while the dialog is up; loaded and size are byte counts,
                // shown in the message through formatBytes.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMax((int) size);
                    progressDialog.setProgress((int) loaded);
                    progressDialog.setMessage(MapLoader.this.context.getString(R.string.map_loaded_p_p,
                            net.zalsalio.utils.Formatters.formatBytes(loaded), net.zalsalio.utils.Formatters.formatBytes(size)));
                }
            }
        };
        SupportRequest supportRequest = request.setListener(new MainThreadListener<File>(fileProcessor) {
            @Override
            protected void onPostProcess(SupportRequest request, Response response, File object) {
                super.onPostProcess(request, response, object);
                progressDialog.dismiss();
                // The file is judged after the download: present and non-empty counts as success,
                // and a missing file or an empty file each gets its own message.
                if (object.exists() && object.length()>0)
                    showMessage(MapLoader.this.context.getString(R.string.map_loaded_succes));
                if (!object.exists()) {
                    showMessage(MapLoader.this.context.getString(R.string.map_load_error_no_file));
                }
                else if (object.length() == 0) {
                    showMessage(MapLoader.this.context.getString(R.string.map_load_error_file_empty));
                }
            }

            @Override
            protected void onError(SupportRequest request, Throwable e) {
                super.onError(request, e);
                progressDialog.dismiss();
                showMessage(MapLoader.this.context.getString(R.string.error_while_downloading_map_reason, e.getMessage()));
            }
        });
        supportRequest.queue(context);
        // Any dismissal, including the ones in the callbacks above or by the user, ends in
        // forfeit.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                forfeit();
            }
        });
        progressDialog.show();
    }

    /**
     * Cancels every task for the stored context. If the dialog is still showing, as when this is
     * called directly, it also aborts the download and drops the dialog.
     */
    public void forfeit() {
        Tasks.forfeitAllFor(context);
        if (progressDialog != null && progressDialog.isShowing()) {
            fileProcessor.abort();
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    private void showMessage(final String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
