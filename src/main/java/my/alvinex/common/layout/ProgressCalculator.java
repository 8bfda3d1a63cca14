/*
 * Turns update-stage numbers into a 0–100 progress value for the UI, using public static weights
 * that callers fill in. Each percent call first recomputes the cached totals from the current
 * weights. It then divides either the weight sum up to the download weight, or the sum that also
 * includes the gap weight, by the total that counts both the extra and gap weights. Download
 * stages scale the partial percent by a fixed factor per stage, stage 80 shows the gap-inclusive
 * percent, and every other stage shows 100.
 */
package my.alvinex.common.layout;

public class ProgressCalculator {

    //初始化阶段的权重
    public static float initWeight;
    public static float loadWeight;
    public static float stageWeight;
    public static float downloadWeight;
    public static float extraWeight;
    //调整值的权重
    public static float gapWeight = 10;

    //进度总和(包括附加值)
    public static float totalWithExtra = -1;
    //进度总和(包括调整值)
    public static float totalWithGap = -1;
    //进度总和(不包括调整值)
    public static float partialTotal = -1;

    // Progress tasks still to come before UpdateController may go on
    public static int pendingCount = 0;
    // HTTP code of the failed version file download, kept when errors are not posted at once
    public static int downloadErrorCode = 0;

    public static float updatePartialTotal() {
        partialTotal = initWeight
                + loadWeight
                + stageWeight
                + downloadWeight;
        return partialTotal;
    }

    public static float updateTotalWithGap() {
        totalWithGap = initWeight
                + loadWeight
                + stageWeight
                + downloadWeight
                + gapWeight;
        return totalWithGap;
    }

    public static float updateTotalWithExtra() {
        totalWithExtra = initWeight
                + loadWeight
                + stageWeight
                + downloadWeight
                + extraWeight
                + gapWeight;
        return totalWithExtra;
    }

    /**
     * 转化为界面使用的进度值
     *
     * @param progress 未使用
     * @param stage    更新阶段stage
     * @return 界面进度值
     */
    public static float getProgress(int progress, int stage) {
        // The default of 100 covers stage 92 and any stage not listed. Example: weights 10, 20, 10
        // and 40 with extra 10 and gap 10 give a partial sum of 80 out of 100, so stage 40 yields
        // 0.55 * 80 = 44 and stage 80 yields 90.
        float p = 100;
        if (isDownloadStage(stage)) {
            p = stageFactor(stage) * partialPercent();
        } else if (isLoadStage(stage)) {
            p = totalPercent();
        } else if (isSpecialStage(stage)) {

        }
        return p;
    }

    /**
     * 已完成部分（不包括Gap）的进度占总进度的比例
     */
    public static float partialPercent() {
        // If every weight, including gapWeight, is 0, the float division gives NaN.
        return updatePartialTotal() / updateTotalWithExtra() * 100;

    }

    /**
     * 包括Gap的进度占总进度的比例
     */
    public static float totalPercent() {
        return updateTotalWithGap() / updateTotalWithExtra() * 100;
    }

    public static boolean isDownloadStage(int stage) {
        if (stage == 50
                || stage == 40
                || stage == 60
                || stage == 30
                || stage == 70
                || stage == 10
                ) {
            return true;
        }
        return false;
    }

    public static boolean isLoadStage(int stage) {
        if (stage == 80
                || stage == 80
                ) {
            return true;
        }
        return false;
    }

    public static boolean isSpecialStage(int stage) {
        if (stage == 92
                ) {
            return true;
        }
        return false;
    }

    /**
     * Stage 50 maps to 0.2, 10 to 0.35, 40 to 0.55, 60 to 0.9, and 30 and 70 to 0.95. getProgress
     * only calls this for the six stages isDownloadStage accepts, so the 1.0 fallback is not
     * reached from there.
     */
    public static float stageFactor(int stage) {
        if (stage == 50) {
            return 0.2f;
        } else if (stage == 10) {
            return 0.35f;
        } else if (stage == 40) {
            return 0.55f;
        } else if (stage == 60) {
            return 0.9f;
        } else if (stage == 30) {
            return 0.95f;
        } else if (stage == 70) {
            return 0.95f;
        }
        return 1.0f;
    }
}
