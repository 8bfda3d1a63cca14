/*
 * Creates one shared instance when first asked for it and posts each event as a form of action and
 * value to AppConfig.backUrl; a null value is sent as an empty one.
 */
package my.alvinex.common.track;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import my.alvinex.common.def.AppConfig;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;

/**
 * Reports the launcher's events to the report URL (the version file's BackUrl).
 */
public class Tracker {
    private static Tracker instance;
    Context context;

    public static Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context, so holding it keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    public void track(String event, String value) {
        Map<String, String> data = new HashMap<>();
        data.put("action", event);
        data.put("value", value == null ? "" : value);
        LogUtil.post(AppConfig.backUrl, AppUtils.buildQueryString(data, "utf-8").toString().getBytes());
    }
}
