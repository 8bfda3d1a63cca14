/*
 * Reads a zip stream entry by entry and writes each file under the target folder, creating parent
 * folders as needed. Two static switches, set through Config.apply and read once at the start of
 * each run, decide whether files already in place are kept and whether progress is reported.
 * Unless interrupted, a run ends with one listener call: onFailed for a stream with no entries,
 * onComplete otherwise, or onError on any IOException, an entry that would land outside the folder
 * included.
 */
package my.alvinex.common.download;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip stream into a folder on its own thread (or on the caller's, through run). An
 * interrupt of that thread stops it between entries, with no call to the listener.
 */
public class UnzipTask extends Thread {
    // Options of the unzips that start after Config.apply
    static boolean skipExisting = true;
    static boolean reportProgress = true;

    /**
     * skipExisting: keep files already in place with the entry's size; reportProgress: report
     * progress.
     */
    public static class Config {
        public Option skipExisting = new Option();
        public Option reportProgress = new Option();

        public void apply() {
            UnzipTask.skipExisting = skipExisting.enabled;
            UnzipTask.reportProgress = reportProgress.enabled;
        }
    }

    public static class Option {
        public boolean enabled = true;
    }

    private final InputStream input;
    private final File folder;
    private final UnzipListener listener;
    private List<String> zipNames = new ArrayList<>();
    private long total;
    private long done;

    public UnzipTask(InputStream input, String folder, UnzipListener listener) {
        this.input = input;
        this.folder = new File(folder);
        this.listener = listener;
    }

    /**
     * Archives named here (by file name, wherever they sit) are left packed.
     */
    public void setZipNames(List<String> zipNames) {
        this.zipNames = zipNames;
    }

    @Override
    public void run() {
        // Copied into locals, so a Config.apply made during this run can't change it halfway.
        boolean skip = skipExisting, progress = reportProgress;
        try (ZipInputStream zip = new ZipInputStream(new FilterInputStream(input) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) done += n;
                return n;
            }
        })) {
            // What available() reports at the start; for a network stream that may be only what is
            // buffered, so it may be small or 0, and 0 turns progress off.
            total = input.available();
            int entries = 0;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (Thread.currentThread().isInterrupted()) return;
                entries++;
                File target = new File(folder, entry.getName());
                // Rejects names such as ../x that resolve outside the folder; the whole run then
                // fails through onError.
                if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                    throw new IOException("zip entry outside its folder: " + entry.getName());
                }
                // Files named in zipNames are not written. With skip on, an existing 1024-byte
                // file and an entry of size 1024 stays as it is and the entry's data is passed
                // over. getSize is -1 when the header gives no size, so such an entry is always
                // written again.
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else if (!zipNames.contains(target.getName())
                        && !(skip && target.length() == entry.getSize() && target.exists())) {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                }
                // done is capped at total, so the reported value never passes the maximum.
                if (progress && total > 0) {
                    listener.onProgress((int) Math.min(done, total), (int) total);
                }
            }
            if (entries == 0) {
                listener.onFailed();
            } else {
                listener.onComplete();
            }
        } catch (IOException e) {
            listener.onError(e);
        }
    }
}
