package my.alvinex.common.layout;

/**
 * Sizes (MB) of the update's downloads, from UpdateBootstrap.getDownloadSize.
 */
public class DownloadSize {
    public static float dexSize;
    public static float soSize;
    public static float hotResSize;
    public static float specialResSize;
}
