/*
 * Holds numeric codes for stages and outcome modes as public static ints, which any code can
 * reassign.
 */
package my.alvinex.common.define;

public class DefineConstants {

    public static class Stage {
        public static int first = 1;
        public static int third = 3;
    }

    public static class Mode {
        public static int complete = 1;
        public static int responseError = 2;
        public static int error = 3;
    }
}
