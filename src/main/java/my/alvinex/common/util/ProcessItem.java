/*
 * Holds one app's process name, set once when the item is built.
 */
package my.alvinex.common.util;

/**
 * An installed app's process.
 */
public class ProcessItem {
    public final String processName;

    public ProcessItem(String processName) {
        this.processName = processName;
    }
}
