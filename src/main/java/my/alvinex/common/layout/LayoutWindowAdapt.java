/*
 * Scales the update and loading screens to the device. init reads the display height once, derives
 * a scale from the fixed 750 by 1334 design size and stores the resulting sizes in static fields.
 * It then pushes those sizes into a fixed set of layouts, text views and buttons, looked up by
 * resource name on the activity. The adapt methods only read the static fields, so a call made
 * before init uses the defaults. Each adapt method skips a null view.
 */
package my.alvinex.common.layout;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import my.alvinex.common.def.Values;
import my.alvinex.common.util.LogUtil;

public class LayoutWindowAdapt {
    /**
     * Reference size the design was drawn at. init divides the display height by designWidth and
     * multiplies designHeight by that ratio, so the pair serves as a landscape height and width.
     */
    private static float designWidth = 750;
    private static float designHeight = 1334f;

    /**
     * Ratio of real pixels to design pixels, set by init; the screen sizes below are defaults used
     * until init runs.
     */
    private static float scale = 1.0f;
    private static int screenHeight = 750;
    private static int screenWidth = 1334;

    /**
     * Base sizes are in design pixels; textSize and buttonTextSize hold them after init has scaled
     * them.
     */
    private static int baseTextSize = 18;
    private static int textSize = 18;

    private static int baseButtonTextSize = 18;
    private static int buttonTextSize = 18;


    /**
     * Views are found on the activity, so they can only be adapted once the content holding them
     * is in place; views that are not found come back null and are skipped by the null checks.
     */
    public static void init(Activity activity) {
        if (activity == null) {
            LogUtil.error("LayoutWindowAdapt 初始化失败,传入的activity为空");
            return;
        }

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay(); //为获取屏幕宽、高
        // Example: a display 1080 pixels high gives scale 1080 / 750 = 1.44, screenWidth
        // (int)(1334 * 1.44) = 1920 and both text sizes (int)(18 * 1.44) = 25; the int casts
        // truncate.
        int displayHeight = display.getHeight();
        scale = displayHeight / designWidth;
        screenHeight = displayHeight;
        screenWidth = (int) (designHeight * scale);

        // The scaled sizes must be stored before the adapt calls below, because those calls read
        // them.
        textSize = ((int) (baseTextSize * scale));
        buttonTextSize = ((int) (baseButtonTextSize * scale));

        //布局大小调整
        adaptLayout((RelativeLayout) activity.findViewById(Values.getResourceId(activity, "errorTipWnd_layout", Values.ValueType.id)));
        adaptLayout((RelativeLayout) activity.findViewById(Values.getResourceId(activity, "loading_rotate_layout", Values.ValueType.id)));
        adaptLayout((RelativeLayout) activity.findViewById(Values.getResourceId(activity, "restartTipWnd_layout", Values.ValueType.id)));
        adaptLayout((RelativeLayout) activity.findViewById(Values.getResourceId(activity, "updateloadingWnd", Values.ValueType.id)));
        adaptLayout((RelativeLayout) activity.findViewById(Values.getResourceId(activity, "updateTipWnd_layout", Values.ValueType.id)));
        adaptLayout((RelativeLayout) activity.findViewById(Values.getResourceId(activity, "logo_layout", Values.ValueType.id)));
        adaptLayout((RelativeLayout) activity.findViewById(Values.getResourceId(activity, "quitGameWnd_layout", Values.ValueType.id)));

        //文字大小调整
        adaptText((TextView) activity.findViewById(Values.getResourceId(activity, "downProgressLabel", Values.ValueType.id)));
        adaptText((TextView) activity.findViewById(Values.getResourceId(activity, "updateDesc", Values.ValueType.id)));
        adaptText((TextView) activity.findViewById(Values.getResourceId(activity, "errorTip_desc", Values.ValueType.id)));
        adaptText((TextView) activity.findViewById(Values.getResourceId(activity, "errorTip_code", Values.ValueType.id)));
        adaptText((TextView) activity.findViewById(Values.getResourceId(activity, "restartDesc", Values.ValueType.id)));
        adaptText((TextView) activity.findViewById(Values.getResourceId(activity, "quitDesc", Values.ValueType.id)));
        adaptText((TextView) activity.findViewById(Values.getResourceId(activity, "quitTitle", Values.ValueType.id)));
        //按钮大小,文字大小调整
        Button button = (Button) activity.findViewById(Values.getResourceId(activity, "btnupdate", Values.ValueType.id));
        adaptButton(button);
        adaptButtonText(button);
        button = (Button) activity.findViewById(Values.getResourceId(activity, "btnupdateCancel", Values.ValueType.id));
        adaptButton(button);
        adaptButtonText(button);
        button = (Button) activity.findViewById(Values.getResourceId(activity, "btnrestart", Values.ValueType.id));
        adaptButton(button);
        adaptButtonText(button);
        button = (Button) activity.findViewById(Values.getResourceId(activity, "btnrestartlater", Values.ValueType.id));
        adaptButton(button);
        adaptButtonText(button);
        button = (Button) activity.findViewById(Values.getResourceId(activity, "errorTip_btn", Values.ValueType.id));
        adaptButton(button);
        adaptButtonText(button);
        button = (Button) activity.findViewById(Values.getResourceId(activity, "btnQuit", Values.ValueType.id));
        adaptButton(button);
        adaptButtonText(button);
        button = (Button) activity.findViewById(Values.getResourceId(activity, "btnCancelQuit", Values.ValueType.id));
        adaptButton(button);
        adaptButtonText(button);
    }

    /**
     * 根据分辨率动态调整布局大小
     *
     * @param layout 布局
     */
    public static void adaptLayout(RelativeLayout layout) {
        if (layout == null) return;

        // The cast requires the layout's parent to supply RelativeLayout.LayoutParams; both
        // dimensions are set in pixels from init's values and applied through setLayoutParams.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.height = screenHeight;
        layoutParams.width = screenWidth;
        layout.setLayoutParams(layoutParams);
    }

    /**
     * 根据分辨率动态调整文字大小
     *
     * @param text 需要调整大小的文字
     */
    public static void adaptText(TextView text) {
        if (text == null) return;

        // The size is given in raw pixels, so the scaled value is not multiplied again by screen
        // density.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * 根据分辨率动态调整按钮文字大小
     *
     * @param button 需要调整大小的按钮
     */
    public static void adaptButtonText(Button button) {
        if (button == null) return;

        // Uses the separate button size, so button text could differ from label text, although
        // both start from 18.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
    }

    /**
     * 按钮大小适配
     *
     * @param button 按钮
     */
    public static void adaptButton(Button button) {
        //按钮不随分辨率改变
    }
}
