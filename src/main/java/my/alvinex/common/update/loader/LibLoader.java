package my.alvinex.common.update.loader;

import android.content.Context;

import java.io.File;
import java.util.List;

import my.alvinex.common.util.LogUtil;

/**
 * Loads the native libs of a folder.
 */
public class LibLoader {
    /**
     * Loads every .so file of the folder whose name holds none of the avoid list's words. A lib
     * that can't be loaded stops the rest.
     */
    public static void loadLibs(Context context, String folder, List<String> avoidList) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.getName().endsWith(".so") || isAvoided(file.getName(), avoidList)) {
                continue;
            }
            LogUtil.info("加载So:" + file.getAbsolutePath());
            System.load(file.getAbsolutePath());
        }
    }

    static boolean isAvoided(String name, List<String> avoidList) {
        for (String avoid : avoidList) {
            if (!avoid.isEmpty() && name.contains(avoid)) {
                return true;
            }
        }
        return false;
    }
}
