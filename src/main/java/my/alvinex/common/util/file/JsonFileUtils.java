/*
 * File helpers: a copy with a report given afterwards, free storage in MB, a zip check, UTF-8 text
 * and JSON reading and writing, and recursive deletion. A copy and its report share the instance's
 * copyError field, so copyFile has to run before setCallback, and setCallback reports whichever
 * copyFile last ran on the shared instance that getInstance hands out.
 */
package my.alvinex.common.util.file;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.ZipFile;

import my.alvinex.common.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File helpers of the launcher: JSON files, folders, sizes and the game's file copies.
 */
public class JsonFileUtils {
    /**
     * Created lazily by getInstance; the context argument plays no part in it.
     */
    private static JsonFileUtils instance;
    /**
     * Null after a successful copy, else the message of the last failure; setCallback reads it.
     */
    private String copyError;

    public interface FileCopyCallback {
        void onComplete();

        void onError(String msg);
    }

    public static JsonFileUtils getInstance(Context context) {
        if (instance == null) {
            instance = new JsonFileUtils();
        }
        return instance;
    }

    /**
     * Copies source to target now; setCallback then reports how it went.
     */
    public JsonFileUtils copyFile(String source, String target) {
        // Cleared first so that an earlier failure does not show up in this copy's report.
        copyError = null;
        File targetFile = new File(target);
        // A bare file name has no parent; creating the missing folders lets the output stream
        // open.
        if (targetFile.getParentFile() != null) {
            targetFile.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(targetFile)) {
            byte[] buffer = new byte[8192];
            int len;
            // Only the len bytes just read are written, because the last chunk is usually shorter
            // than 8192.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // String.valueOf turns a null message into "null", so copyError stays non-null and the
            // failure is still reported.
            copyError = String.valueOf(e.getMessage());
            LogUtil.error("复制文件失败:" + source, e);
        }
        return this;
    }

    public void setCallback(FileCopyCallback callback) {
        // Exactly one of the two callbacks runs, on the caller's thread, before setCallback
        // returns.
        if (copyError == null) {
            callback.onComplete();
        } else {
            callback.onError(copyError);
        }
    }

    public static String getStorageRoot(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // 剩余空间(MB)
    public static float getFreeSpace(Context context) {
        try {
            // Any exception here, such as a path StatFs cannot read, reports 0 MB instead.
            StatFs stat = new StatFs(getStorageRoot(context));
            return toSize(stat.getAvailableBytes());
        } catch (Exception e) {
            return 0;
        }
    }

    // 字节数转MB
    public static float toSize(long bytes) {
        // Float division keeps the fraction: 5,767,168 bytes / 1024 / 1024 = 5.5 MB.
        return bytes / 1024f / 1024f;
    }

    /**
     * A file that exists, is not empty and opens as a zip (an apk is one).
     */
    public static boolean isFileValid(File file) {
        // The cheap checks run first; an empty or missing file fails without opening a zip.
        if (file == null || !file.isFile() || file.length() == 0) {
            return false;
        }
        try {
            // Opening reads the zip's directory, so a file that is no zip throws ZipException, an
            // IOException, and gives false.
            new ZipFile(file).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String readAll(BufferedReader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine strips line ends, so every line, the last one too, gets '\n' back; JSON
            // parsing ignores that whitespace.
            builder.append(line).append('\n');
        }
        return builder.toString();
    }

    /**
     * An empty object when the file is missing or no JSON.
     */
    public static JSONObject readJson(File file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            // A missing file throws FileNotFoundException, an IOException, so it also yields the
            // empty object.
            return new JSONObject(readAll(reader));
        } catch (IOException | JSONException e) {
            LogUtil.error("读取json失败:" + file, e);
            return new JSONObject();
        }
    }

    public static void writeString(String text, File file) {
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(text);
        } catch (IOException e) {
            // Failures are only logged, and the caller gets no sign that the write failed.
            LogUtil.error("写入文件失败:" + file, e);
        }
    }

    /**
     * Deletes a file, or a folder with what it holds when recursive.
     */
    public static void deleteFile(File file, boolean recursive) {
        // listFiles is null for a plain file or a folder that cannot be listed; then only the file
        // itself is deleted.
        File[] children = file.listFiles();
        if (recursive && children != null) {
            for (File child : children) {
                deleteFile(child, true);
            }
        }
        // Children go first because File.delete removes only empty folders; its boolean result is
        // ignored.
        file.delete();
    }
}
