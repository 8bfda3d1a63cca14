/*
 * load has to run before any patched class is needed, since classes the loader has already
 * resolved stay as they are. It reaches private framework members by reflection, so a platform
 * where they are named or shaped differently makes load throw.
 */
package my.alvinex.common.update.loader;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.file.JsonFileUtils;

/**
 * Puts a patched apk in use: its assets join the app's AssetManager, then its classes go ahead of
 * the app's in Android's dex class loader.
 */
public class PatchLoader {
    /**
     * Under context.getFilesDir, not under the AppUtils.getFilesDir folder that AppPaths builds
     * on.
     */
    static File getOptimizedDir(Context context) {
        return new File(context.getFilesDir(), "patch_opt");
    }

    // Removes what an earlier patch left optimized
    public static void clean(Context context) {
        JsonFileUtils.deleteFile(getOptimizedDir(context), true);
    }

    public static void load(Context context, String apkPath) throws Exception {
        AssetManager assets = context.getAssets();
        AppUtils.findMethod(assets, "addAssetPath", String.class).invoke(assets, apkPath);

        // dalvik.system.BaseDexClassLoader.pathList.dexElements
        ClassLoader loader = context.getClassLoader();
        Object pathList = AppUtils.findField(loader, "pathList").get(loader);
        Field elementsField = AppUtils.findField(pathList, "dexElements");
        Object[] elements = (Object[]) elementsField.get(pathList);
        File optimizedDir = getOptimizedDir(context);
        optimizedDir.mkdirs();
        // makePathElements is static, hence the null receiver; the apk becomes dex elements
        // optimized into optimizedDir.
        Object[] patch = (Object[]) AppUtils.findMethod(pathList, "makePathElements", List.class, File.class, List.class)
                .invoke(null, Collections.singletonList(new File(apkPath)), optimizedDir, new ArrayList<IOException>());
        // A new array of the same element type with the patch first: with 1 patch element and 2
        // app elements it becomes [patch, app0, app1], so a lookup finds a patched class before
        // the app's copy.
        Object[] joined = (Object[]) Array.newInstance(elements.getClass().getComponentType(), patch.length + elements.length);
        System.arraycopy(patch, 0, joined, 0, patch.length);
        System.arraycopy(elements, 0, joined, patch.length, elements.length);
        elementsField.set(pathList, joined);
    }
}
