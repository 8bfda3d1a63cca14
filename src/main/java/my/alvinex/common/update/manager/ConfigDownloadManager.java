/*
 * Compares the loaded resource version with the server's and downloads the configuration from a
 * URL. downloadConfig runs an HttpLoader thread whose stream goes to configCache.computeSize.
 * Success, HTTP error and exception all post message 110 to UpdateController, so the message alone
 * does not tell which one happened.
 */
package my.alvinex.common.update.manager;

import android.content.Context;

import java.io.InputStream;

import my.alvinex.common.version.ResourceListLoader;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.manager.base.BaseEngine;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.download.HttpLoader;
import my.alvinex.common.download.LoadListener;

public class ConfigDownloadManager extends BaseEngine {
    public ResourceListLoader configCache = new ResourceListLoader();
    HttpLoader loadThread;

    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * True only when AppUtils.compareVersion returns -1 for the loader's resVersion against the
     * server config's resVersion; any other result means no update.
     */
    public boolean needsUpdate() {
        int compareVersion = AppUtils.compareVersion(
                UpdateController.getInstance().loader.resVersion,
                UpdateController.getInstance().updater.serverConfig.resVersion);
        return compareVersion == -1;
    }

    public void downloadConfig(String url) {
        // A thread starts only once: a download after the first takes a new one.
        if (loadThread == null || loadThread.getState() != Thread.State.NEW) {
            loadThread = new HttpLoader(url, new LoadListener() {
                @Override
                public void onStream(InputStream inputStream) {
                    configCache.computeSize(inputStream);
                    UpdateController.getInstance().postWhat(110);
                }

                @Override
                public void onHttpError(int code) {
                    UpdateController.getInstance().postWhat(110);
                }

                @Override
                public void onError(Exception ex) {
                    UpdateController.getInstance().postWhat(110);
                }
            });
        }
        // A loader that was made earlier but never started is reused here, keeping its first URL
        // and listener rather than the url passed now.
        loadThread.interrupt();
        loadThread.start();
    }
}
