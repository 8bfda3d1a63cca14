package my.alvinex.common.def;

/**
 * Loading windows of the game's own shown over the launcher; while any is, the launcher shows no
 * spinner.
 */
public class LoadingState {
    public static int activeCount = 0;
}
