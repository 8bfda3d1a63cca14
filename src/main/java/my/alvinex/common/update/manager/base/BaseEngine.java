/*
 * Keeps at most one instance per engine subclass in a shared map, built by reflection on first
 * request; clearInstances empties the map so later requests build new ones.
 */
package my.alvinex.common.update.manager.base;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import my.alvinex.common.util.LogUtil;

public abstract class BaseEngine {

    /**
     * Only touched inside static synchronized methods, which guard this HashMap.
     */
    private static Map<Class<? extends BaseEngine>, BaseEngine> instances = new HashMap<>();
    protected Context context;

    public static synchronized <E extends BaseEngine> E getInstance(Class<E> type) {
        BaseEngine instance;
        try {
            if (instances.containsKey(type)) {
                return (E) instances.get(type);
            } else {
                instance = type.newInstance();
                instances.put(type, instance);
                return (E) instance;
            }
        } catch (InstantiationException e) {
            LogUtil.error("热更引擎构造异常", e);
        } catch (IllegalAccessException e) {
            LogUtil.error("热更引擎访问异常", e);
        }
        // Reached when construction fails; nothing is stored, so the next call retries.
        return null;
    }

    public static synchronized void clearInstances() {
        instances.clear();
    }
}
