/*
 * Clears the cached engine instances and rebinds the dex, update-manager and so engines to the
 * given context; UpdateBootstrap.reinitHelper creates this class by name and calls reinit
 * reflectively.
 */
package my.alvinex.common.update;

import android.content.Context;

import my.alvinex.common.update.manager.DexUpdater;
import my.alvinex.common.update.manager.SoUpdater;
import my.alvinex.common.update.manager.UpdateManager;
import my.alvinex.common.update.manager.base.BaseEngine;

public class WZEngineHelper {

	public void reinit(Context context) {
		BaseEngine.clearInstances();
		BaseEngine.getInstance(DexUpdater.class).setContext(context);
		BaseEngine.getInstance(UpdateManager.class).setContext(context);
		BaseEngine.getInstance(SoUpdater.class).setContext(context);

	}
}
