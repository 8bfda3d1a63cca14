/*
 * Drives the startup and update screens of an Activity. It looks up views in the Activity's layout
 * by resource name, shows one of three starting states, and then answers calls from the update
 * flow with tips, error windows, a progress bar and a speed label. Progress comes from two
 * sources: timer-driven progress (startProgress, startInitProgress), which posts to a Handler
 * every 50 ms, and reported progress (updateProgress, showStageProgress, showDownloadProgress),
 * which maps stage values in hundredths of a percent onto the bar. Both sources share the fields
 * progress, progressTicks, lastStage, stageBase and maxProgress. show must run first on a thread
 * with a Looper, because every other method uses the views it fills in and the Handlers created
 * later bind to the calling thread's Looper.
 */
package my.alvinex.common.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.commonlib.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import my.alvinex.common.cache.resource.VersionFileManager;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.def.LoadingState;
import my.alvinex.common.def.Values;
import my.alvinex.common.define.CSUpdateState.UpdateState;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.manager.ApkDownloadManager;
import my.alvinex.common.update.manager.DexUpdater;
import my.alvinex.common.update.manager.NecessaryResManager;
import my.alvinex.common.update.manager.ResUpdater;
import my.alvinex.common.update.manager.SoUpdater;
import my.alvinex.common.update.manager.UpdateManager;
import my.alvinex.common.update.manager.base.BaseEngine;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;
import my.alvinex.common.download.TaskRunner;

public class UpdateOverlay
{
	/**
	 * One shared instance, created on the first getInstance call; its views, timers and progress
	 * fields stay in place between show calls.
	 */
	private static UpdateOverlay instance = null;
	public static UpdateOverlay getInstance()
	{
		if (null == instance)
		{
			instance = new UpdateOverlay();
		}
		return instance;
	}

	/**
	 * Set by show; activity is the same object as context cast to Activity, so show needs an
	 * Activity context.
	 */
	Context context = null;
	Handler parentHandler = null;
	Activity activity = null;
	public void show(Context context, Handler parentHandler)
	{
		show(context, parentHandler, UpdateState.Normal);
	}
	public void show(Context context, Handler parentHandler, UpdateState state)
	{
		this.context = context;
		this.parentHandler = parentHandler;
		// Throws ClassCastException when the context is not an Activity, before any view is looked
		// up.
		activity = (Activity) context;
		LayoutWindowAdapt.init(activity);
		logo = (ImageView)activity.findViewById(Values.getResourceId(context, "logo", Values.ValueType.id));
		firstWnd = (RelativeLayout)activity.findViewById(Values.getResourceId(context, "FirstActivityWnd", Values.ValueType.id));
		updateLoadingWnd = (RelativeLayout)activity.findViewById(Values.getResourceId(context, "updateloadingWnd", Values.ValueType.id));
		downProgressBar = (ProgressBar)activity.findViewById(Values.getResourceId(context, "downProgressBar", Values.ValueType.id));
		downProgressLabel = (TextView)activity.findViewById(Values.getResourceId(context, "downProgressLabel", Values.ValueType.id));

		loadingRotate = (ImageView)activity.findViewById(Values.getResourceId(context, "loading_rotate", Values.ValueType.id));
		updateTipWnd = (RelativeLayout)activity.findViewById(Values.getResourceId(context, "updateTipWnd", Values.ValueType.id));
		restartTipWnd = (RelativeLayout)activity.findViewById(Values.getResourceId(context, "restartTipWnd", Values.ValueType.id));
		quitGameWnd = (RelativeLayout)activity.findViewById(Values.getResourceId(context, "quitGameWnd", Values.ValueType.id));
		btnRestart = (Button)activity.findViewById(Values.getResourceId(context, "btnrestart", Values.ValueType.id));
		btnRestartLater = (Button)activity.findViewById(Values.getResourceId(context, "btnrestartlater", Values.ValueType.id));
		btnQuit = (Button)activity.findViewById(Values.getResourceId(context, "btnQuit", Values.ValueType.id));
		btnCancelQuit = (Button)activity.findViewById(Values.getResourceId(context, "btnCancelQuit", Values.ValueType.id));
		updateDesc = (TextView)activity.findViewById(Values.getResourceId(context, "updateDesc", Values.ValueType.id));

		errorTipWnd = (RelativeLayout)activity.findViewById(Values.getResourceId(context, "errorTipWnd", Values.ValueType.id));
		errorTipCode = (TextView)activity.findViewById(Values.getResourceId(context, "errorTip_code", Values.ValueType.id));
		errorTipDesc = (TextView)activity.findViewById(Values.getResourceId(context, "errorTip_desc", Values.ValueType.id));
		errorTipBtn = (Button)activity.findViewById(Values.getResourceId(context, "errorTip_btn", Values.ValueType.id));

		btnUpdate = (Button)activity.findViewById(Values.getResourceId(context, "btnupdate", Values.ValueType.id));

		btnRestart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Restart, Quit and Update-cancel all end the process at once; only "later" and
				// Update hand control back to UpdateController, by posting 18 and 27.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		btnRestartLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UpdateController.getInstance().postWhat(18);
			}
		});
		btnCancelQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides only the quit window; the process keeps running.
				if(quitGameWnd != null)
					quitGameWnd.setVisibility(View.INVISIBLE);
			}
		});
		btnQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UpdateController.getInstance().postWhat(27);
			}
		});

		btnUpdateCancel = (Button)activity.findViewById(Values.getResourceId(context, "btnupdateCancel", Values.ValueType.id));
		btnUpdateCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//启动界面，不让用户取消更新。
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		// Any other UpdateState value leaves every window as the layout and earlier calls left it.
		if(state == UpdateState.Normal)
			showNormal();
		else if(state == UpdateState.UnitySplash)
			showSplash();
		else if(state == UpdateState.UnityUpdate)
			showUpdate();

		// startTime is static and set only once, so the speed in updateSpeed is measured from the
		// first show call, not the latest one.
		if(startTime == 0)
			startTime = System.currentTimeMillis();

		// Scheduled at most once: speedTimer is not cleared when cancelled, and java.util.Timer
		// throws IllegalStateException for a TimerTask that was already scheduled.
		if(speedTimer == null)
		{
			speedTimer = new Timer();
			speedTimer.schedule(speedTask, 1500, 1000);
		}
	}

	/**
	 * Hides every child window; no progress timer is started.
	 */
	public void showNormal()
	{
		firstWnd.setVisibility(View.INVISIBLE);
		updateTipWnd.setVisibility(View.INVISIBLE);
		updateLoadingWnd.setVisibility(View.INVISIBLE);
		loadingRotate.setVisibility(View.INVISIBLE);
		restartTipWnd.setVisibility(View.INVISIBLE);
		errorTipWnd.setVisibility(View.INVISIBLE);
		quitGameWnd.setVisibility(View.INVISIBLE);
	}
	/**
	 * A zero scale keeps the logo invisible even though its parent is shown; init progress then
	 * restarts from zero ticks.
	 */
	public void showSplash()
	{
		firstWnd.setVisibility(View.VISIBLE);
		logo.setScaleX(0);
		logo.setScaleY(0);
		updateTipWnd.setVisibility(View.INVISIBLE);
		updateLoadingWnd.setVisibility(View.INVISIBLE);
		loadingRotate.setVisibility(View.INVISIBLE);
		restartTipWnd.setVisibility(View.INVISIBLE);
		errorTipWnd.setVisibility(View.INVISIBLE);
		quitGameWnd.setVisibility(View.INVISIBLE);
		resetAndInit();
	}

	/**
	 * Starts the timer-driven download progress; updateLoadingWnd ends up hidden here and comes
	 * back when showStageProgress calls showUpdateLoading.
	 */
	public void showUpdate()
	{
		firstWnd.setVisibility(View.VISIBLE);
		updateLoadingWnd.setVisibility(View.VISIBLE);
		logo.setScaleX(0);
		logo.setScaleY(0);
		updateTipWnd.setVisibility(View.INVISIBLE);
		updateLoadingWnd.setVisibility(View.INVISIBLE);
		loadingRotate.setVisibility(View.INVISIBLE);
		restartTipWnd.setVisibility(View.INVISIBLE);
		errorTipWnd.setVisibility(View.INVISIBLE);
		quitGameWnd.setVisibility(View.INVISIBLE);
		startProgress();
	}

	TimerTask progressTask;
	Timer progressTimer;
	float progressMax = 100;
	/**
	 * Ticks added per 50 ms tick, in hundredths of a percent; overwritten from AppConfig by each
	 * start method.
	 */
	public float progressStep = 30f;//每50ms前进的步长。
	/**
	 * Overall percent, 0 to 100, written by setProgressValue and the init handler.
	 */
	public int progress = 0;
	Handler progressHandler;
	/**
	 * Last stage drawn by showStageProgress and the overall percent at which that stage began.
	 */
	public int lastStage = -1;
	public int stageBase = 0;
	private void startProgress()
	{
		progressStep = AppConfig.updateSpeed;
		// The handler runs on the calling thread's Looper; each message adds one step and reports
		// the total as stage 80, where 10000 ticks means the stage is complete.
		progressHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				// The compound assignment truncates to int, so a step of 2.5 gives 0→2→4→6, in
				// effect 2 per tick.
				progressTicks += progressStep;
				int stage = 80;
				showStageProgress(stage, progressTicks, "下载中...");
			}
		};
		// Stops any earlier timer so two tasks never post at once.
		cancelProgress();

		// Raises progress by one point before the timer starts, but only while it is below 100.
		if(progress < 100)
			progress+=1;
		progressTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's thread, so it only posts; view work happens in
				// progressHandler. Once progress reaches progressMax, 93 is sent to parentHandler
				// on every tick until cancelProgress stops the timer.
				if(progress < progressMax) {
					Message msg = new Message();
					msg.what = 1;
					progressHandler.sendMessage(msg);
				} else
				{
					parentHandler.sendEmptyMessage(93);
				}
			}
		};


		// Set before schedule, so the first tick already compares against it.
		progressMax = ProgressCalculator.totalPercent();
		progressTimer = new Timer();
		progressTimer.schedule(progressTask, 0, 50);
	}

	/**
	 * May be called any number of times; both fields are nulled because a cancelled Timer rejects
	 * new tasks, so each start method builds a fresh one.
	 */
	public void cancelProgress()
	{
		if(null != progressTask)
		{
			progressTask.cancel();
			progressTask = null;
		}
		if(null != progressTimer)
		{
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	public void restartInit()
	{
		startInitProgress(10);
	}
	/**
	 * Ticks in hundredths of a percent: 10000 ticks equals 100%.
	 */
	private int progressTicks = 0;
	public void startInitProgress(int from)
	{
		// Same timer pattern as startProgress, but the label shows a plain percent and progress is
		// derived straight from the ticks.
		progressStep = AppConfig.splashSpeed;
		progressHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				progressTicks += progressStep;
				int stage = 81;
				showProgressText(stage, progressTicks, "正在初始化");
				// Example: if splashSpeed were 50, ticks reach 10000 after 200 messages, about 10
				// s, so progress hits 100 and the task switches to sending 93.
				progress = progressTicks / 100;
			}
		};
		cancelProgress();
		progressTask = new TimerTask() {
			@Override
			public void run() {
				if(progress < progressMax) {
					Message msg = new Message();
					msg.what = 1;
					progressHandler.sendMessage(msg);
				} else
				{
					parentHandler.sendEmptyMessage(93);
				}
			}
		};

		progressMax = 100;
		progressTimer = new Timer();
		progressTimer.schedule(progressTask, 0, 50);
	}
	private void resetAndInit()
	{
		// Zeroed first so the init bar starts at 0% rather than where the last run stopped.
		progressTicks = 0;
		restartInit();
	}

	/**
	 * Action chosen by setErrorButton for the error now shown.
	 */
	private int errorAction = 0;
	public void showError(int error, Object extra)
	{
		// A second error while one is on screen is dropped, so the first message and button stay.
		if(errorTipWnd.getVisibility() == View.VISIBLE)
		{
			return;//已经显示了。
		}
		hideLoadingRotate();
		errorTipWnd.setVisibility(View.VISIBLE);
		// With a null extra, null is passed instead of extra.toString().
		String errorDesc = null;
		if(extra == null)
			errorDesc = AppUtils.getErrorMessage(context, error, null);
		else
			errorDesc = AppUtils.getErrorMessage(context, error, extra.toString());
		errorTipDesc.setText(errorDesc);
		//显示错误代码。
		this.errorTipCode.setText(String.format("%s (%d)", context.getResources().getString(R.string.error_code), error));

		// setErrorButton sets the label and returns the action; the listener is replaced on each
		// call, so only the latest action is bound.
		errorAction = setErrorButton(error);
		if(errorAction == actionRetry)//重试按钮
		{
			errorTipBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleErrorRetry();
				}
			});
		}else if(errorAction == actionOpenSettings)//快速解决方案。
		{
			errorTipBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppUtils.openAppSettings(UpdateOverlay.this.context);
				}
			});
		} else {
			errorTipBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					System.exit(0);
				}
			});
		}

		// The window grows from its centre and fades in together over 300 ms.
		ScaleAnimation scaleAnimation = new ScaleAnimation(
				0, 1, 0, 1 ,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(300);
		errorTipWnd.startAnimation(animationSet);
	}
	private void handleErrorRetry()
	{
		// The error window is hidden first, so it stays hidden even when the updater is null
		// below.
		errorTipWnd.setVisibility(View.INVISIBLE);
		AppUtils.resetSequence();
		//重试。对于不同的步骤采取不同的策略。
		VersionFileManager vfm = UpdateController.getInstance().updater;
		// Without an updater nothing is retried and the error window does not come back.
		if(vfm == null)
			return;//很奇怪，没有正常初始化。
		// Runner and progress state are reset before a step is re-run, so the retried step starts
		// from an empty queue.
		TaskRunner.reset();
		resetProgress();

		// Each known failure state re-runs only the step that failed; any other state exits the
		// process.
		if(AppConfig.updateState == UpdateState.Versoin_Download_Failed)
		{
			LogUtil.info("配置文件下载失败，重新下载");
			vfm.reload();//重新下载。
		}
		else if(AppConfig.updateState == UpdateState.sourceAPK_Unzip_Failed) {
			BaseEngine.getInstance(UpdateManager.class).unzipOriginalApk(vfm.serverConfig.unityEnabled);
		} else if(AppConfig.updateState == UpdateState.so_Load_Failed)
		{
			BaseEngine.getInstance(SoUpdater.class).checkSoUpdate();
		}
		else if(AppConfig.updateState == UpdateState.androidAssest_failed)
		{
			BaseEngine.getInstance(UpdateManager.class).prepareUpdate();
		}
		else if(AppConfig.updateState == UpdateState.dex_Load_Failed) {
			BaseEngine.getInstance(DexUpdater.class).checkDexUpdate();
		}
		else if(AppConfig.updateState == UpdateState.NecessaryRes_Load_Failed) {
			BaseEngine.getInstance(NecessaryResManager.class).loadNecessaryRes();
		}
		else if(AppConfig.updateState == UpdateState.apkInstallFailed)
		{
			BaseEngine.getInstance(ApkDownloadManager.class).installApk();
		}
		else if(AppConfig.updateState == UpdateState.unzip_reszip_failed)
		{
			BaseEngine.getInstance(ResUpdater.class).unzipCurrent();
		} else
		{
			//其他，什么都不需要做。退出程序。
			System.exit(0);
		}
	}

	public int setErrorButton(int error)
	{
		// Example: 9002 gives "立即开启" and actionOpenSettings; 7003 gives actionQuit; any other
		// code, such as 1234, gives "重   试" and actionRetry.
		int res = actionRetry;
		switch (error)
		{
			case 7003:
				errorTipBtn.setText("退   出");
				res = actionQuit;
				break;
			case 9001:
			case 9002:
				errorTipBtn.setText("立即开启");
				res = actionOpenSettings;
				break;
			default://所有错误，都给重试按钮。
				errorTipBtn.setText("重   试");
			 	res = actionRetry;
		}

		return res;
	}


	public void showLogo()
	{
		logo.setVisibility(View.VISIBLE);

		// 3000 ms fade-in; the delayed message below arrives 500 ms after the fade ends.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(3000);
		logo.startAnimation(animationSet);

		// This Handler binds to the calling thread's Looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				parentHandler.sendEmptyMessage(12);
			}
		}, 3500);
	}
	public void hideLogo()
	{
		// Hides only the logo; firstWnd stays visible as the backdrop.
		logo.setVisibility(View.INVISIBLE);
		firstWnd.setVisibility(View.VISIBLE);
	}

	public void showUpdateTip(float packetSizeMb, boolean checkFlow)
	{
		// A null view means show has not run yet.
		if(loadingRotate == null)
		{

			Log.e("Android", "界面未加载");
			return;
		}
		loadingRotate.setVisibility(View.INVISIBLE);
		updateTipWnd.setVisibility(View.VISIBLE);
		// Reads the server config from UpdateController's updater each time the tip is shown.
		String gameVersion = "" + UpdateController.getInstance().updater.serverConfig.resVersion;
		String strDesc = "";
		// The text is chosen by AppUtils.isNetworkConnected; %.2f formats the size, so 3.5 becomes
		// "3.50MB".
		if(!AppUtils.isNetworkConnected(context))
		{
			strDesc = String.format(
					"游戏版本已更新至%s，更新包大小为<font color=\"#11ca60\">%.2fMB</>，检测到您当前为<font color=\"#11ca60\">非wifi网络</>，是否立刻更新?", gameVersion, packetSizeMb);
		}
		else
		{
			strDesc = String.format(
					"游戏版本已更新至%s，更新包大小为<font color=\"#11ca60\">%.2fMB</>，检测到您当前为<font color=\"#11ca60\">wifi网络</>，是否立刻更新?", gameVersion, packetSizeMb);
		}
		// Html.fromHtml turns the font tags into coloured spans.
		updateDesc.setText(Html.fromHtml(strDesc));

		ScaleAnimation scaleAnimation = new ScaleAnimation(
				0, 1, 0, 1 ,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(300);
		updateTipWnd.startAnimation(animationSet);
	}
	public void showRestartTip(boolean immediately)
	{
		// A null view means show has not run yet.
		if(restartTipWnd == null)
		{
			Log.e("Android", "界面未加载");
			return;
		}
		loadingRotate.setVisibility(View.INVISIBLE);
		restartTipWnd.setVisibility(View.VISIBLE);
		// When restart is required, only the restart button is left.
		if(immediately)
			btnRestartLater.setVisibility(View.INVISIBLE);//只能重启
		else
			btnRestartLater.setVisibility(View.VISIBLE);

		if(immediately)
		{
			// The rule change is made on the button's own layout params, so it also stays in place
			// for later calls with false.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnRestart.getLayoutParams();
			params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			btnRestart.setLayoutParams(params);
		}

		ScaleAnimation scaleAnimation = new ScaleAnimation(
				0, 1, 0, 1 ,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(300);
		restartTipWnd.startAnimation(animationSet);
	}

	/**
	 * Once a dex update that asks for a later restart is in place, the restart tip offers "稍后"
	 * (which posts 18). restartAfterUpdate 1 is left to UpdateController, whose tip only restarts.
	 */
	public void handleRestartFlagTip()
	{
		if(AppConfig.restartPending && AppConfig.dexLoaded && AppConfig.restartAfterUpdate != 1)
			showRestartTip(false);
	}

	public void showLoadingRotate()
	{
		if(AppConfig.loadingRotateEnabled)
		{
			// No spinner while any LoadingState is active.
			if(LoadingState.activeCount > 0)
				return;
			loadingRotate.setVisibility(View.VISIBLE);
			// One full turn per second about the view centre, repeating without end at constant
			// speed.
			RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f); // 设置动画效果坐标
			rotateAnimation.setRepeatMode(Animation.RESTART);
			rotateAnimation.setDuration(1000); // 设置动画的间隔时间
			rotateAnimation.setRepeatCount(Animation.INFINITE); // 设置动画的重复次数
			rotateAnimation.setInterpolator(new LinearInterpolator());
			rotateAnimation.setFillAfter(true);
			loadingRotate.startAnimation(rotateAnimation);
		}
	}
	public void hideLoadingRotate()
	{
		// The rotation repeats forever, so it has to be cleared as well as hidden.
		loadingRotate.clearAnimation();// 停止旋转动画效果
		loadingRotate.setVisibility(View.INVISIBLE);
	}
	public void showUpdateLoading()
	{
		// Runs only on the first switch; later progress calls leave the other windows as they are.
		if(updateLoadingWnd.getVisibility() != View.VISIBLE)
		{
			loadingRotate.setVisibility(View.INVISIBLE);
			updateTipWnd.setVisibility(View.INVISIBLE);
			updateLoadingWnd.setVisibility(View.VISIBLE);
		}
	}
	private void showDownloadBar()
	{
		if(downProgressBar.getVisibility() != View.VISIBLE)
		{
			downProgressBar.setVisibility(View.VISIBLE);
		}
	}
	public void updateProgress(int stage, int progress, String title)
	{
		// Integer division: any value from 10000 to 10099 counts as a finished stage. On
		// completion that stage leaves the queue and its head becomes current, or -1 when nothing
		// is left.
		if(progress/100 == 100)
		{
			// A finished stage is always drawn, even when it was never the current one.
			showStageProgress(stage, progress, title);
			if(pendingTasks.contains(stage))
			{
				// Integer.valueOf selects List.remove(Object); remove(int) would drop the element
				// at that index instead.
				pendingTasks.remove(Integer.valueOf(stage));
				// The new head becomes current but is not drawn until it reports again.
				if(pendingTasks.size() > 0)
					currentTask = pendingTasks.get(0);
				else
					currentTask = -1;
			}
		} else {
			// Example: stage 80 is current and stage 92 reports 5000, so 92 is queued and not
			// drawn; when 80 reports 10000, 92 becomes current and its later reports are drawn.
			if (currentTask == stage) {
				showStageProgress(stage, progress, title);
			} else {
				if (!pendingTasks.contains(stage)) {
					pendingTasks.add(stage);
					// 0, set by resetProgress, also counts as having no current stage.
					if (currentTask <= 0)//还没有进度显示。
					{
						currentTask = stage;
						showStageProgress(stage, progress, title);
					} else {
						//排队中。
					}
				} else {
					//重复的进度信息。
				}
			}
		}
	}

	/**
	 * Stages waiting to be drawn, in arrival order; the current stage is also kept in the list
	 * until it finishes.
	 */
	private List<Integer> pendingTasks = new LinkedList<>();
	private Integer currentTask = -1;
	/**
	 * Return values of setErrorButton.
	 */
	protected final int actionRetry = 0;
	protected final int actionQuit = 1;
	protected final int actionOpenSettings = 2;
	private void setProgressValue(int progress)
	{
		if(this.progress != progress)
			this.progress = progress;
		else
			return;
	}

	/**
	 * Highest bar value set through setBarProgress; the bar only moves forward through this path.
	 */
	private float maxProgress = 0;
	private void setBarProgress(float progress)
	{
		if(downProgressBar != null) {
			if(progress >= maxProgress)
			{
				maxProgress = progress;
				// The bar counts hundredths of a percent, so 42.5 becomes 4250.
				downProgressBar.setProgress((int) (progress * 100));
			} else
			{
				return;//不允许出现回退，这会很难受的。
			}
		}
	}
	/**
	 * Unlike setBarProgress, this sets the bar with no check, so the init progress can move it
	 * backwards.
	 */
	private void setBarValue(int value)
	{
		if(downProgressBar != null) {
			downProgressBar.setProgress(value);
		}
	}

	public void showProgressText(int stage, int progress, String title)
	{
		showDownloadBar();
		showUpdateLoading();
		setBarValue(progress);
		// Example: 4567 ticks shows 45%; anything above 10099 is shown as 100%.
		int calcProcess = progress/100;
		if(calcProcess > 100)
			calcProcess = 100;
		downProgressLabel.setText(title+"  " +calcProcess + "%");
	}

	public void showDownloadProgress(int stage, float progress, float maxDownloadSizeMB, String title)
	{
		// Stage 30 is never drawn here or in showStageProgress.
		if(stage == 30)
			return;

		showDownloadBar();
		showUpdateLoading();
		// progress is updated before the forward-only check, so the label value can change while
		// the bar stays put.
		setProgressValue((int)progress);
		//进度值不允许变小。
		if(progress < downProgressBar.getProgress()/100f)
			return ;
		if(progress <= 100.0f)
		{
			setBarProgress(progress);
			// The figure uses the truncated percent: 37.8 of 200 MB becomes 37, giving
			// "74.00MB/200.00MB".
			downProgressLabel.setText(title+"  "  + String.format("%.2fMB/%.2fMB", (this.progress*maxDownloadSizeMB/100),(maxDownloadSizeMB)));
		}


	}

	public void showStageProgress(int stage, float progress, String title)
	{
		// A stage 80 report right after 92 is dropped before lastStage changes, so every later
		// stage 80 report stays dropped until another stage is drawn.
		if(stage == 30)
			return;

		//从92到80 之间的进度 跳过，不显示。
		if(lastStage == 92 && stage == 80)
			return;

		// When the stage changes, it starts from the current overall percent; lastStage is updated
		// even if the bar check below then rejects this call.
		if(lastStage != stage)
		{
			stageBase = this.progress;
			lastStage = stage;
		}
		showDownloadBar();
		showUpdateLoading();
		float process = ProgressCalculator.getProgress(this.progress, stage);
		// Maps the stage's 0 to 10000 onto the range from stageBase to the calculator's value;
		// stageBase 20, target 60 and 5000 give 20 + 40 × 0.5 = 40.
		progress = stageBase + (process - stageBase) * progress / 10000;
		//进度值不允许变小。
		if(progress < downProgressBar.getProgress()/100f)
		{
			// Reports that would move the bar back are ignored.
			return ;
		}
		setProgressValue((int)progress);
		// speedText is the value last set by updateSpeed on the speed timer's thread.
		if(this.progress <= 100) {
			setBarProgress(progress);
			downProgressLabel.setText(title + "  " + String.format("%.2fMB/%.2fMB", (this.progress * AppConfig.totalSizeMb / 100), (AppConfig.totalSizeMb))
											  + "   " + speedText);
		}
	}


	void resetProgress()
	{
		// Drawing stage 0 moves lastStage off 92, so the next stage 80 report is no longer
		// skipped.
		this.showStageProgress(0, 0, "");
		pendingTasks.clear();
		currentTask = null;
		// 0 counts as having no current stage in updateProgress.
		currentTask = 0;
	}



	public Button btnRestart = null;//可以立刻重启
	public Button btnRestartLater = null;//可以稍后重启
	public Button btnQuit = null;
	public Button btnCancelQuit = null;

	public Button btnUpdate = null;
	public Button btnUpdateCancel = null;



	public TextView errorTipCode = null;
	public TextView errorTipDesc = null;
	public Button errorTipBtn = null;
	public RelativeLayout errorTipWnd = null;


	public ProgressBar downProgressBar = null;
	public TextView downProgressLabel = null;

	private Timer speedTimer = null;
	private long lastUpdateTime = 0l;
	private static long startTime = 0;
	/**
	 * Runs on speedTimer's thread every second, after a 1.5 s delay.
	 */
	TimerTask speedTask = new TimerTask() {
			@Override
			public void run() {
				updateSpeed();
			}
	};
	private float speedBase = 0;
	private String speedText = "0KB/s";
	private void updateSpeed()
	{
		long current = System.currentTimeMillis();
		// Turns the current percent into downloaded KB × 1000 and divides by elapsed ms to get
		// KB/s; 50%, 100 MB in total and 20000 ms give 2560 KB/s, shown as "2.50M/s".
		float process = (float)(progress) /100;
		float speedx = process * (AppConfig.totalSizeMb + AppConfig.extraSizeMb) * 1024 * 1000;//b/ms
		float timex = current-startTime;
		float speed = speedx / timex;//KB
		if(speed > 1000)
		{
			speedText = String.format("%.2fM/s", speed/1024);
		} else {
			// A zero speed keeps the previous text.
			if(speed != 0)
				speedText = String.format("%.2fKB/s", speed);
		}

		// Stops the speed updates once progress reaches 100; the timer is not restarted
		// afterwards.
		if(progress >= 100)
		{
			if(speedTimer != null) {
				speedTimer.cancel();
			}
		}
	}

	public RelativeLayout firstWnd = null;
	public ImageView logo = null;

	public RelativeLayout updateLoadingWnd = null;
	public ImageView loadingRotate = null;
	public RelativeLayout updateTipWnd = null;
	public RelativeLayout restartTipWnd = null;
	public RelativeLayout quitGameWnd = null;
	public TextView updateDesc = null;





	public void showConfigMissingDialog() {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String text = "";
			// If either string name is missing, getIdentifier returns 0, getString throws, and the
			// empty catch means no dialog is shown.
			text =  context.getString(context.getResources()
					.getIdentifier("config_file_no_exit", "string",context.getPackageName()));
			builder.setMessage(text);
			text = context.getString(context.getResources()
					.getIdentifier( "confirm", "string",context.getPackageName()));
			builder.setPositiveButton(text, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int which)
				{
					dialogInterface.dismiss();
					System.exit(0);
				}
			});
			Dialog dialog = builder.create();
			// Not cancelable, so the only way out is the button, which exits the process.
			dialog.setCancelable(false);
			dialog.show();
		} catch (Exception e) {

		}
	}


}
