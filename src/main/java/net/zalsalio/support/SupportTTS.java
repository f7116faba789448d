/*
 * Turns Romanian phrases into WAV files with Android text-to-speech. The two-argument constructor
 * starts the engine with this object as its init listener. onInit then parses the stored text line
 * by line on a background task and synthesizes each missing file one at a time, waiting on this
 * object's monitor until the utterance listener notifies. Finally it zips the output tree into the
 * public Downloads folder. The three-argument constructor instead renders one text into one given
 * file and shuts the engine down when that utterance ends.
 */
package net.zalsalio.support;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.MainThread;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import net.zalsalio.App;
import net.zalsalio.ThemeEx;
import net.zalsalio.simple.support.library.tasks.UiRunner;
import net.zalsalio.tasks.Tasks;
import net.zalsalio.utils.Zipper;

public class SupportTTS implements TextToSpeech.OnInitListener {

    private TextToSpeech TTS;
    private String text;
    private Context context;

    @MainThread
    public SupportTTS(Context context, String text) {
        this.TTS = new TextToSpeech(context, this);
        this.text = text;
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public SupportTTS(Context context, final String text, final File f) {
        // The init status is not checked here; the listener shuts the engine down once the single
        // utterance finishes or fails, so this instance serves one job.
        this.TTS = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                TTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {

                    }

                    @Override
                    public void onDone(String utteranceId) {
                        TTS.shutdown();
                    }

                    @Override
                    public void onError(String utteranceId) {
                        TTS.shutdown();
                    }
                });
                // Locale lowercases the language and uppercases the country, so this selects
                // ro_RO.
                TTS.setLanguage(new Locale("RO", "ro"));
                // The file path doubles as the utterance id.
                TTS.synthesizeToFile(text, new Bundle(), f, f.getPath());
            }
        });

    }

    /**
     * Releases the engine; after this the instance cannot synthesize anything.
     */
    public void dispose() {
        this.TTS.shutdown();
    }

    /**
     * Builds file names by mapping the listed Romanian diacritics to plain letters and spaces to
     * underscores, then lowercasing; for example "Ăla mare" becomes "ala_mare".
     */
    private String removeSpecials(String s) {
        return s.replace("ă", "a").replace("î", "i").replace("Ş", "S").replace("ș","s").replace("Ă", "A").replace(" ", "_").toLowerCase(Locale.getDefault());
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void onInit(int status) {
        // Any other status leaves the engine idle and shows no dialog.
        if (status == TextToSpeech.SUCCESS) {

            TTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                // Wakes the background loop waiting on this object after both success and error,
                // so one failed utterance does not stall the remaining lines.
                private void next() {
                    synchronized (SupportTTS.this) {
                        SupportTTS.this.notifyAll();
                    }
                }

                @Override
                public void onDone(String utteranceId) {
                    next();
                    Log.i("TTS", "Done: " + utteranceId);
                }

                @Override
                public void onError(String utteranceId) {
                    next();
                    Log.i("TTS", "Error: " + utteranceId);
                }
            });

            TTS.setLanguage(new Locale("RO", "ro"));
            // WAV files go into per-category folders under tts in external storage; files already
            // there are kept and reused.
            final File dir = new File(App.getExternalDir() + "/tts");
            final File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tts.zip");
            // Any previous archive is removed so the zip step writes a fresh one.
            if (zip.exists()) {
                zip.delete();
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }

            final ProgressDialog progressDialog = new ProgressDialog(context, ThemeEx.getCurrent().getDialogStyle());
            progressDialog.setMessage("Processing ...");
            progressDialog.setIndeterminate(true);
            // The dialog offers no cancel and closes only in onFinished.
            progressDialog.setCancelable(false);

            progressDialog.show();

            Tasks.execute(new UiRunner(context) {
                int i = 0;
                int max = 0;

                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                protected void doInBackground() throws Exception {
                    // Lines must be separated by CR LF; text that uses only LF stays a single
                    // line.
                    String[] lines = text.split("\r\n");
                    max = lines.length;
                    for (String s : lines) {
                        // Letters matched by the Cyrillic class are removed and spaces become
                        // underscores before splitting on '='. For example, "cars=big car=mașină
                        // mare" gives category "cars", name "big_car" and content "mașină_mare".
                        String[] ss = s.replaceAll("([а-яА-яёЁйЙ]+?)", "").replace(" ", "_").split("=");
                        String category = "misc";
                        String name = "";
                        String content = "";
                        // Three parts mean category, name and content; two parts mean name and
                        // content under misc. Any other count leaves content empty, so the line is
                        // skipped but still counted.
                        if (ss.length == 3) {
                            category = ss[0];
                            name = ss[1];
                            content = ss[2];
                        } else if (ss.length == 2) {
                            name = ss[0];
                            content = ss[1];
                        }

                        if (!content.isEmpty()) {
                            name = removeSpecials(name);
                            File catDir = new File(dir, category);
                            if (!catDir.exists()) {
                                catDir.mkdirs();
                            }
                            File f = new File(catDir, name + ".wav");
                            // Existing WAV files are not regenerated, so a rerun only fills in the
                            // missing ones.
                            if (!f.exists()) {
                                // wait until the utterance listener reports this file as done
                                synchronized (SupportTTS.this) {
                                    Log.i("TTS", "TTS processing: " + content + " in file '" + f.getPath() + "'");
                                    TTS.synthesizeToFile(content, new Bundle(), f, f.getPath());
                                    // wait releases the monitor, letting the listener's next
                                    // method enter and notify. Because synthesis starts while the
                                    // lock is held, that notify cannot arrive before the wait
                                    // begins.
                                    SupportTTS.this.wait();
                                }
                            }
                        }
                        i++;
                        // Progress reaches the UI only on every tenth line to limit dialog
                        // updates.
                        if (i % 10 == 0) {
                            publishProgress();
                        }
                    }
                    // The engine is shut down after all lines are done; the update that follows
                    // shows the zipping message because i now equals max.
                    TTS.shutdown();
                    publishProgress();
                    Zipper.zipDirectory(dir, zip, true);
                }

                @Override
                public void onPublishProgress() {
                    super.onPublishProgress();
                    if (i == max) {
                        progressDialog.setMessage("Zipping...");
                    } else {
                        progressDialog.setMessage(String.format(Locale.US, "Processing: %d / %d", i, max));
                    }
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    // Closes the progress dialog once the background work and zipping end.
                    progressDialog.dismiss();
                }
            });
        }
    }
}
