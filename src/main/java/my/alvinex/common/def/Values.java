package my.alvinex.common.def;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;

/**
 * Resources looked up by name, as the launcher's layouts and strings may come from the game's own
 * package.
 */
public class Values {
    public enum ValueType {
        id, layout, string
    }

    /**
     * 0 when the package has no such resource.
     */
    public static int getResourceId(Context context, String name, ValueType type) {
        return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
    }

    /**
     * Copies an asset to the given path under the files folder. An existing copy is kept unless
     * overwrite is set.
     */
    public static boolean copyAsset(Context context, String assetName, String targetPath, boolean overwrite) {
        File target = new File(AppUtils.getFilesDir(context), targetPath);
        if (target.exists() && !overwrite) {
            return true;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            LogUtil.error("复制资源失败:" + assetName, e);
            return false;
        }
    }
}
