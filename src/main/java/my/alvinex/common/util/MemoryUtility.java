package my.alvinex.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

import java.util.List;

/**
 * Memory figures of the device and of this process, in bytes.
 */
public class MemoryUtility {
    private static long totalSize = 0;
    private final ActivityManager activityManager;

    public MemoryUtility(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        totalSize = getMemoryInfo().totalMem;
    }

    private ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        return info;
    }

    public int getPid() {
        return Process.myPid();
    }

    public static long getTotalSize() {
        return totalSize;
    }

    public long getAvailableSize() {
        return getMemoryInfo().availMem;
    }

    public long getThreshold() {
        return getMemoryInfo().threshold;
    }

    public boolean isLow() {
        return getMemoryInfo().lowMemory;
    }

    // The process's proportional set size
    public long getProcessMemory(int pid) {
        Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(new int[]{pid});
        return infos.length == 0 ? 0 : infos[0].getTotalPss() * 1024L;
    }

    // What the VM may still take before its limit
    public long getLimitResidue() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * 1 when a process of that name is in the list, else 0.
     */
    public int checkProgress(String processName, List<ProcessItem> list) {
        for (ProcessItem item : list) {
            if (item.processName != null && item.processName.equals(processName)) {
                return 1;
            }
        }
        return 0;
    }
}
