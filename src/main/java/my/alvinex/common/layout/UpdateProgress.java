package my.alvinex.common.layout;

/**
 * Size (MB) of the game's resources that the server's resource list adds or changes.
 */
public class UpdateProgress {
    public static float totalServerResourceSize;
}
