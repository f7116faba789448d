/*
 * Asks the user whether to fetch a sound archive, then downloads it to external storage and
 * unpacks it into the app's sound directory. A progress dialog first reports bytes received and
 * then entries extracted. start builds three things: the dialog, a FileProcessor that writes the
 * download, and a main-thread listener that extracts the archive, deletes it and dismisses the
 * dialog. Dismissing the dialog calls forfeit, which stops the tasks tied to the context. The
 * fields context, progressDialog and fp are set inside start and read by forfeit and showMessage,
 * so they only hold values after start has run.
 */
package net.zalsalio.support;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.torlevio.toplionkin.mtc14448.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.zalsalio.App;
import net.zalsalio.ThemeEx;
import net.zalsalio.okhttpwrapper.MainThreadListener;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.responce.processors.FileProcessor;
import net.zalsalio.tasks.Tasks;
import net.zalsalio.utils.Formatters;
import net.zalsalio.utils.URLs;

import okhttp3.Response;

import org.apache.commons.io.IOUtils;

public class SoundLoader {

    /**
     * Assigned in start and later used by forfeit and showMessage, so those depend on start having
     * been called first.
     */
    private Context context;
    /**
     * Created only once the user confirms the download; forfeit resets it to null, which is why
     * the progress callbacks test for null before touching it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Writes the downloaded body to the archive file; forfeit calls abort on it to stop a transfer
     * that is still running while the dialog is showing.
     */
    private FileProcessor fp;

    public SoundLoader() {
    }

    /**
     * Nothing is downloaded until the user taps the positive button; the negative button only
     * closes the prompt.
     */
    public void start(final Context context) {
        this.context = context;
        new AlertDialog.Builder(context, ThemeEx.getCurrent().getDialogStyle())
                .setMessage(R.string.load_sounds_q)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final String url = URLs.files("sounds.zip");
                        // The URL object is built only to check the address syntax; if it is
                        // malformed a toast is shown and no file, dialog or request is created.
                        try {
                            new URL(url);
                        } catch (MalformedURLException e1) {
                            Toast.makeText(context, R.string.server_address_invalid, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Temporary location of the downloaded archive; onComplete deletes it once
                        // the request finishes.
                        final File file = new File(App.getExternalDir(), "sounds.zip");

                        progressDialog = new ProgressDialog(context, android.R.style.Theme_DeviceDefault_Dialog);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage(context.getString(R.string.loading_sounds));
                        // Backing out of the dialog stops every task registered for this context.
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Tasks.forfeitAllFor(context);
                            }
                        });

                        fp = new FileProcessor(file) {
                            @Override
                            protected void onPublishProgress(File file, long done, long all) {
                                super.onPublishProgress(file, done, all);
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    // Shows bytes received so far and the total size, both
                                    // formatted by Formatters.formatBytes.
                                    progressDialog.setMessage(String.format("Загружено %s за %s", Formatters.formatBytes(done), Formatters.formatBytes(all)));
                                }
                            }
                        };

                        SupportRequest.get(url).setListener(new MainThreadListener<File>(fp) {

                            // size holds the entry count read up front, so progress can be shown
                            // as position out of size.
                            private int size;
                            private int position;

                            @Override
                            protected void onError(SupportRequest request, Throwable t) {
                                super.onError(request, t);
                                showMessage(context.getString(R.string.error_while_downloading_sounds_reason, t.getMessage()));
                            }

                            @Override
                            protected void onProcessResult(SupportRequest request, Response response, File result) throws Exception {
                                super.onProcessResult(request, response, result);
                                // Opening the archive once as a ZipFile gives the entry count; the
                                // entries themselves are then read in order through a stream.
                                ZipFile zipFile = new ZipFile(file);
                                size = zipFile.size();
                                zipFile.close();
                                position = 0;
                                ZipEntry ze;
                                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
                                // The runner's alive flag is checked before each entry, so a
                                // cancel stops extraction between entries rather than partway
                                // through a file.
                                while (request.getRunner().alive() && (ze = zis.getNextEntry()) != null) {
                                    // position counts every entry, skipped ones included, so the
                                    // last progress update reads size out of size.
                                    position++;
                                    File extracted = new File(App.getSoundDir(), ze.getName());
                                    // Entries whose canonical path falls outside the sound
                                    // directory, such as a name starting with ../, are not written
                                    // but are still counted in the progress.
                                    if (!isInside(new File(App.getSoundDir(), "."), extracted)) {
                                        publishProgress(request, position, size);
                                        continue;
                                    }
                                    if (ze.isDirectory()) {
                                        if (!extracted.exists()) {
                                            //noinspection ResultOfMethodCallIgnored
                                            extracted.mkdirs();
                                        }
                                    } else {
                                        if (extracted.getParentFile() != null && !extracted.getParentFile().exists()) {
                                            //noinspection ResultOfMethodCallIgnored
                                            extracted.getParentFile().mkdirs();
                                        }

                                        // IOUtils.copy stops at the end of the current entry
                                        // because ZipInputStream ends each entry's stream at its
                                        // boundary.
                                        FileOutputStream fos = new FileOutputStream(extracted);
                                        IOUtils.copy(zis, fos);
                                        fos.close();
                                    }
                                    publishProgress(request, position, size);
                                }
                                zis.close();
                            }

                            @Override
                            protected void onComplete(SupportRequest request) {
                                super.onComplete(request);
                                //noinspection ResultOfMethodCallIgnored
                                file.delete();
                            }

                            @Override
                            public void onPublishProgress(SupportRequest request, Object... objects) {
                                super.onPublishProgress(request, objects);
                                // objects[0] and objects[1] are the boxed position and size passed
                                // by publishProgress above; the int casts unbox them.
                                if (progressDialog != null) {
                                    progressDialog.setMessage(context.getString(R.string.extracted, (int)objects[0], (int) objects[1]));
                                }
                            }

                            @Override
                            protected void onPostProcess(SupportRequest request, Response response, File file) {
                                super.onPostProcess(request, response, file);
                                // Dismissing here fires the dismiss listener attached below, which
                                // calls forfeit.
                                progressDialog.dismiss();
                            }
                        }).queue(context);

                        // The listener is attached before show, so the dismiss in onPostProcess
                        // also leads into forfeit.
                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                forfeit();
                            }
                        });
                        progressDialog.show();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Always stops the tasks for the context. If the dialog is still showing, it also aborts the
     * file download and dismisses the dialog, then drops the reference so that a later call only
     * repeats the task stop.
     */
    public void forfeit(){
        Tasks.forfeitAllFor(context);
        if (progressDialog != null && progressDialog.isShowing()){
            fp.abort();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Canonical paths resolve ".", ".." and links, so real locations are compared. Appending a
     * separator before startsWith stops a sibling such as /x/sounds2 from matching the base
     * /x/sounds. Example: with base /x/sounds, an entry ../a resolves to /x/a, which fails both
     * tests. An IOException from canonicalisation propagates to onProcessResult.
     */
    private static boolean isInside(File dir, File f) throws IOException {
        String base = dir.getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
}
