/*
 * Builds one ProcessItem for each app the package manager reports as installed, holding that app's
 * process name, in the order the manager returns the apps.
 */
package my.alvinex.common.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the processes of the installed apps.
 */
public class ProcessCollector {
    public List<ProcessItem> collect(PackageManager packageManager) {
        List<ProcessItem> list = new ArrayList<>();
        // Flags 0 asks for plain ApplicationInfo records, with no optional data.
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            list.add(new ProcessItem(info.processName));
        }
        return list;
    }
}
