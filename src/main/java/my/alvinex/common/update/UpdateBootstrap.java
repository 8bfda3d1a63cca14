/*
 * Starts a host app's real Application and runs the version checks for its native libraries, hot
 * assets and dex. init records the base context, the real class name and the APK path, derives the
 * CPU ABI, rebuilds the updater engines through WZEngineHelper, then creates the real Application
 * by reflection and attaches the base context to it. The last two steps must run in that order,
 * because attachBaseContext works on the object that createApplication stores. The static config
 * and the AppConfig load flags set here are what UpdateController checks before it finishes.
 * getDownloadSize asks the server for the size of each out-of-date part.
 */
package my.alvinex.common.update;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import my.alvinex.common.cache.resource.WBVersionCache;
import my.alvinex.common.cache.resource.model.VersionInfo;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.download.UnzipTask;
import my.alvinex.common.layout.DownloadSize;
import my.alvinex.common.update.manager.DexUpdater;
import my.alvinex.common.update.manager.SoUpdater;
import my.alvinex.common.update.manager.UpdateManager;
import my.alvinex.common.update.manager.base.BaseEngine;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.util.file.JsonFileUtils;

/**
 * 加载真实Application并处理增量更新
 */
public class UpdateBootstrap {
	static String applicationClassName;// 真实application的类名
	/**
	 * Loaded by name in reinitHelper; the class must be WZEngineHelper or extend it, since the new
	 * instance is cast to it.
	 */
	static String applyHelperClassName = "my.alvinex.common.update.WZEngineHelper";
	public static String apkPath;// apk 包的文件路径

	// 更新版本 配置文件
	public static WBVersionCache config;
	// 解压选项
	public static UnzipTask.Config unzipConfig = new UnzipTask.Config();

	/**
	 * Same object as application, typed as ContextWrapper so the reflective attachBaseContext call
	 * can target it.
	 */
	static ContextWrapper wrapperApp;
	/**
	 * The host Application passed to init; it becomes the real Application's base context and is
	 * handed to the helper engines.
	 */
	static Context baseContext;
	static Application application;

	public static void init(Application app, String realClassName) {
		baseContext = app;
		applicationClassName = realClassName;
		apkPath = app.getApplicationInfo().sourceDir;// 设置APK文件路径
		initCpuAbi();


		reinitHelper();


		createApplication();


		// If createApplication only logged a failure, wrapperApp is still null here, the
		// reflective call throws, and init ends with an IllegalStateException.
		attachBaseContext();
	}

	private static void initCpuAbi() {
		// 获取cpuabi
		try {
			String libPath = baseContext.getApplicationInfo().nativeLibraryDir;
			// Takes the last path segment of the native library directory, e.g.
			// /data/app/pkg/lib/arm64 puts idx just past the final slash and gives cpuAbi arm64.
			int idx = libPath.lastIndexOf("/");
			idx++;

			if (idx < libPath.length()) {
				AppConfig.cpuAbi = libPath.substring(idx);
			} else {
				// A path ending in a slash leaves nothing after it, so the build ABI is used and
				// the method returns before the log and the name check below.
				AppConfig.cpuAbi = Build.CPU_ABI;
				return;
			}
		} catch (Exception e) {
			// Any failure, such as a missing directory path, also falls back to the build ABI, but
			// unlike the branch above it still goes through the check below.
			AppConfig.cpuAbi = Build.CPU_ABI;
		}
		LogUtil.info("Cpu:" + AppConfig.cpuAbi);

		String tmpCpu = AppConfig.cpuAbi.toLowerCase();
		// A name that mentions neither arm nor x86 is replaced with the device's first supported
		// ABI on API 21 and later; the arm64 test is already covered by the arm test.
		if (!(tmpCpu.contains("arm") ||tmpCpu.contains("x86")|| tmpCpu.contains("arm64"))) {
			if (Build.VERSION.SDK_INT >= 21) {
				AppConfig.cpuAbi = Build.SUPPORTED_ABIS[0];
			} else {
				AppConfig.cpuAbi = Build.CPU_ABI;
			}
			LogUtil.info("AndroidInfo.appCpu:" + AppConfig.cpuAbi);
		}
	}

	private static Application createApplication() {
		try {
			// newInstance needs a public no-argument constructor; on any failure the exception is
			// only logged and application keeps its previous value, null on the first run.
			Class<?> applicationType = Class.forName(applicationClassName);
			wrapperApp = (ContextWrapper) applicationType.newInstance();
			application = (Application) wrapperApp;
		} catch (Exception e) {
			LogUtil.info("反射真实application异常", e);
		}

		return application;
	}

	private static void attachBaseContext() {
		try {
			// attachBaseContext is protected on ContextWrapper, so it is looked up there and made
			// accessible before the host context is set as the real Application's base.
			Method attachBaseContext = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
			attachBaseContext.setAccessible(true);
			attachBaseContext.invoke(wrapperApp, baseContext);
		} catch (Exception e) {
			// Unlike the other steps, a failure here stops init, since the real Application would
			// be left without a base context.
			throw new IllegalStateException(e);
		}
	}

	private static void reinitHelper() {
		try {
			// The helper is created by name and its reinit called reflectively with the base
			// context; any failure, including a class that is not a WZEngineHelper, is only
			// logged.
			Class<?> helperType = Class.forName(applyHelperClassName);
			WZEngineHelper helper = (WZEngineHelper) helperType.newInstance();

			Method reinit = WZEngineHelper.class.getDeclaredMethod("reinit", Context.class);
			reinit.setAccessible(true);
			reinit.invoke(helper, baseContext);
		} catch (Exception e) {
			LogUtil.info("真实application重新初始化异常", e);
		}
	}

	public static Application getApplication() {
		return application;
	}

	public static void release() {
	}

	/**
	 * Requires config to be set; true only when the assets, so and dex records all report up to
	 * date.
	 */
	public static boolean isConfigReady() {
		if (config.assetsInfo.isUpToDate()
				&& config.libSoInfo.isUpToDate()
				&& config.dexInfo.isUpToDate()) {
			return true;
		}
		return false;
	}

	/**
	 * 动态更新so
	 */
	public static void updateSoLib(VersionInfo version) {
		// Only a compareVersion result of exactly -1 starts a download; clearing soLoaded makes
		// UpdateController.loadResources wait until the so-loaded callback sets it again, while
		// any other result marks the so as loaded at once.
		if (AppUtils.compareVersion(config.libSoInfo.localVersion, version.libVersion) == -1) {
			AppConfig.soLoaded = false;
			config.libSoInfo.newVersion = version.libVersion;
			BaseEngine.getInstance(SoUpdater.class).startSoUpdate(version.libSoUrl, version.libVersion,
					version.unityEnabled);
		} else {
			AppConfig.soLoaded = true;
		}
	}

	/**
	 * 动态更新热更资源
	 */
	public static void updateHotRes(VersionInfo version) {
		// 动态更新资源
		if (AppUtils.compareVersion(config.assetsInfo.localVersion, version.patchAssestVersion) == -1) {
			// The target version goes into config before the download starts; assetsLoaded stays
			// false until the assets-loaded callback sets it.
			config.assetsInfo.newVersion = version.patchAssestVersion;
			AppConfig.assetsLoaded = false;
			BaseEngine.getInstance(UpdateManager.class).startUpdate(version.patchAssestUrl,
					version.patchAssestVersion, version.unityEnabled);
		} else {
			AppConfig.assetsLoaded = true;
		}
	}

	/**
	 * 动态更新dex
	 */
	public static void updateDex(VersionInfo version) {
		if (AppUtils.compareVersion(config.dexInfo.localVersion, version.dmVersion) == -1) {
			// A newer dex sets restartPending, which UpdateController.handleRestartFlag consumes;
			// loadResources does not wait on dexLoaded.
			AppConfig.restartPending = true;
			AppConfig.dexLoaded = false;
			config.dexInfo.newVersion = version.dmVersion;
			BaseEngine.getInstance(DexUpdater.class).startDexUpdate(version.dmVersionUrl, version.dmVersion,
					version.unityEnabled);
		} else {
			AppConfig.dexLoaded = true;
		}
	}

	/**
	 * Sums the converted remote sizes of every part whose local version compares as -1 against the
	 * server, plus the Unity necessary resources when compareUnityVersion is -1; a null version
	 * gives 0.
	 */
	public static int getDownloadSize(VersionInfo version) {
		int size = 0;
		if (version == null) {
			return size;
		}

		//apk大小
		if (UpdateController.getInstance().updater.needsReinstall()) {
			try {
				URL mUrl = new URL(version.hotApkUrl);
				URLConnection conn = mUrl.openConnection();
				// getContentLength opens the connection and gives -1 when the server sends no
				// length; the converted APK size goes to AppConfig.apkSize but, unlike the parts
				// below, is not added to the total.
				int totalLength = conn.getContentLength();
				if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
				AppConfig.apkSize = JsonFileUtils.toSize(totalLength);
			} catch (IOException e) {
				LogUtil.info("dexSize获取异常", e);
			}
		}

		// Each part is measured in its own try, so an IOException on one URL leaves only that size
		// out and the remaining parts are still counted.
		if (AppUtils.compareVersion(config.dexInfo.localVersion, version.dmVersion) == -1) {
			try {
				URL mUrl = new URL(version.dmVersionUrl);
				URLConnection conn = mUrl.openConnection();
				int totalLength = conn.getContentLength();
				if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
				DownloadSize.dexSize=JsonFileUtils.toSize(totalLength);
				size += DownloadSize.dexSize;
			} catch (IOException e) {
				LogUtil.info("dexSize获取异常", e);
			}
		}

		if (AppUtils.compareVersion(config.libSoInfo.localVersion, version.libVersion) == -1) {
			try {
				URL mUrl = new URL(version.libSoUrl);
				URLConnection conn = mUrl.openConnection();
				int totalLength = conn.getContentLength();
				if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
				DownloadSize.soSize= JsonFileUtils.toSize(totalLength);
				size += DownloadSize.soSize;
			} catch (IOException e) {
				LogUtil.info("SoSize获取异常", e);
			}
		}

		if (AppUtils.compareVersion(config.assetsInfo.localVersion, version.patchAssestVersion) == -1) {
			try {
				URL mUrl = new URL(version.patchAssestUrl);
				URLConnection conn = mUrl.openConnection();
				int totalLength = conn.getContentLength();
				if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
				DownloadSize.hotResSize=JsonFileUtils.toSize(totalLength);
				size += DownloadSize.hotResSize;
			} catch (IOException e) {
				LogUtil.info("hotres Size获取异常", e);
			}
		}

		// The Unity resource URL comes from the VersionFileManager's server config, not from the
		// version argument.
		if (UpdateController.getInstance().updater.compareUnityVersion() == -1) {
			try {
				URL mUrl = new URL(UpdateController.getInstance().updater.serverConfig.unityNecessaryResUrl);
				URLConnection conn = mUrl.openConnection();
				int totalLength = conn.getContentLength();
				if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
				DownloadSize.specialResSize=JsonFileUtils.toSize(totalLength);
				size += DownloadSize.specialResSize;
			} catch (IOException e) {
				LogUtil.info("specialres Size获取异常", e);
			}
		}
		return size;
	}
}
