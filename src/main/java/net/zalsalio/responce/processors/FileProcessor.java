/*
 * Copies an HTTP response body into a given file and reports progress through an Android Handler
 * when one could be created. getResult writes the body in chunks, updating pos and length, and
 * after each chunk publishProgress posts this object to the Handler, whose later run calls
 * onPublishProgress on the Handler's thread. abort may be set from another thread; it stops the
 * loop, and getResult throws once every stream is closed.
 */
package net.zalsalio.responce.processors;

import android.os.Handler;

import java.io.File;

import net.zalsalio.okhttpwrapper.abstraction.ResponceProcessor;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Процессор скачиваемых файлов
 */

public class FileProcessor implements ResponceProcessor<File>, Runnable {

    private static final int BUFFER_SIZE = 65536;

    private File outputFile;
    private Handler handler;
    private volatile boolean abort = false;
    private long pos;
    private long length;
    private volatile boolean ran = true;

    public FileProcessor(File outputFile) {
        this.outputFile = outputFile;
        try {
            // new Handler() throws when this thread has no Looper; handler then stays null and the
            // body is copied without progress.
            handler = new Handler();
        } catch (RuntimeException e) {
            // на всякий случай. если вдруг
        }
    }

    @Override
    public File getResult(Response response) throws Exception {
        ResponseBody body = response.body();
        length = body.contentLength();
        BufferedSource input = Okio.buffer(body.source());
        BufferedSink output = Okio.buffer(Okio.sink(outputFile));
        try {
            // An unknown length comes back as -1, so such bodies also take the single writeAll
            // path with no progress.
            if (handler != null && length >= 0) {
                pos = 0;
                while (pos < length && !abort) {
                    // Example: length 100000 is copied as 65536 then 34464 bytes.
                    long size = length - pos > BUFFER_SIZE ? BUFFER_SIZE : length - pos;
                    output.write(input, size);
                    pos += size;
                    publishProgress();
                }
            } else {
                output.writeAll(input);
            }
            output.flush();

        } finally {
            body.close();
            output.close();
            input.close();
        }
        if (abort) {
            throw new IllegalStateException("Aborted");
        }
        return outputFile;
    }

    private void publishProgress() {
        // ran is false while a post is pending, so at most one progress callback is queued at a
        // time.
        if (ran) {
            ran = false;
            if (handler != null) {
                handler.post(this);
            }
        }
    }

    protected void onPublishProgress(File file, long pos, long length) {

    }

    @Override
    public void run() {
        onPublishProgress(outputFile, pos, length);
        ran = true;
    }

    /**
     * Прервать загрузку
     */
    public void abort() {
        abort = true;
    }
}
