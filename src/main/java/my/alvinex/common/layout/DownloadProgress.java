package my.alvinex.common.layout;

/**
 * The game's own download percent, as it last reported it (UnityUpdate.hotUpdateSchedule).
 */
public class DownloadProgress {
    public static int percent;
}
