/*
 * A launch activity that decides whether the player must first go through the agreement and
 * permission dialogs before the subclass's EnterGame runs. onCreate reads a flag from the "conf"
 * preferences: when it is set the game starts at once, otherwise the agreement dialog opens, its
 * agree button stores the flag and shows a permissions notice whose only button enters the game.
 * CheckPermissions2 fills the two lists of missing permissions and then walks the storage dialog,
 * the phone-state dialog and the game in that order; the runtime requests share code 321 and come
 * back through onRequestPermissionsResult. Every dialog is stored in the single dialog field, so
 * only the most recent one can be dismissed later. onActivityResult also serves the update
 * installer: code 100 starts the install, and code 101 sets a flag that onResume turns into a
 * delayed install-failed dialog.
 */
package my.alvinex.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.commonlib.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.manager.ApkDownloadManager;
import my.alvinex.common.update.manager.base.BaseEngine;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.LogUtil;

public abstract  class FirstActivityBase extends Activity {
	/**
	 * Preferences file read by onCreate and written by the agree button. It is public, static and
	 * not final, so any change to it must happen before onCreate reads it.
	 */
	public static String FILE_CONF_NAME = "conf";
	/**
	 * Key of the agreement flag. A missing key reads as "0", which means not yet agreed, and
	 * agreeing writes "1"; any stored value other than "0" counts as agreed.
	 */
	public static String GAME_SIGN = "ProtectionAgreement";
	public static String GAME_SIGN2 = GAME_SIGN + "2";
	/**
	 * Holds whichever dialog was shown last, because every show method and link handler overwrites
	 * it. onActivityResult with code 123 dismisses only this one.
	 */
	private AlertDialog dialog;

	protected String[] PrivacyPermissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
	};
	/**
	 * Storage permissions checked first by CheckPermissions2. Because they are protected,
	 * subclasses can replace them before that call.
	 */
	protected String[] PrivacyPermissions1 = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
	};
	/**
	 * Phone-state permissions, checked second and explained in their own dialog.
	 */
	protected String[] PrivacyPermissions2 = new String[]{
			Manifest.permission.READ_PHONE_STATE,
	};
	// 申请请求权限
	private List<String> permissionList = null;
	/**
	 * Both lists stay null until CheckPermissions2 runs on API 23 or above, and they are rebuilt
	 * on each call. showDialogTipRead and showDialogTipPhoneState dereference them, so they must
	 * not run before that.
	 */
	private List<String> permission1List = null;
	private List<String> permission2List = null;

	/**
	 * Read only once in onCreate, so a subclass must set it before this onCreate runs.
	 * onWindowFocusChanged still reapplies fullscreen whatever its value.
	 */
	public boolean isOnCreateFullScene = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fullscreen is applied before any dialog is built, so the first dialog opens over an
		// immersive window.
		if (isOnCreateFullScene) {
			AppUtils.setImmersiveFullscreen(this);
		}

		SharedPreferences preferences = getSharedPreferences(
				FILE_CONF_NAME, MODE_PRIVATE);
		
		// Example: on a first install the key is absent, the read returns "0" and the agreement
		// dialog opens. After the player agrees, the stored "1" sends later launches straight to
		// EnterGame.
		String agreement = preferences.getString(GAME_SIGN, "0");
		if (!agreement.equals("0"))// 用户使用了游戏
		{
			EnterGame();
		} else {
			showDialogTipUserProtectionAgreement();
		}
	}

	/**
	 * 入口
	 */
	public abstract void EnterGame();

	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// A dialog takes focus away from the activity window, and focus returns when it closes.
		// Reapplying here restores immersive mode after each dialog and after the app comes back
		// to the foreground.
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			AppUtils.setImmersiveFullscreen(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any update task still running when the activity is destroyed.
		UpdateController.getInstance().cancelTask();
	}

	@Override
	public void onBackPressed() {
		// super is never called, so back never finishes this activity. It only reveals the quit
		// window when the overlay has one; otherwise the press does nothing.
		if (UpdateOverlay.getInstance().quitGameWnd != null) {
			UpdateOverlay.getInstance().quitGameWnd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both permission requests use code 321. Only the first entry of the result is acted on,
		// and whether it was granted is not checked: a storage result moves on to the phone-state
		// dialog (or into the game when phone state is already granted), and a phone-state result
		// enters the game. An empty result array leaves the flow where it is.
		if (requestCode == 321 && Build.VERSION.SDK_INT >= 23) {
			for (int i = 0; i < grantResults.length; i++) {
				if (permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					showDialogTipPhoneState();
					return;
				} else if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
					EnterGame();
					return;
				}
			}
		}
	}

	public void CheckPermissions2() {
		// Below API 23, permissions are granted at install time, so the game starts with no
		// dialogs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			permission1List = new LinkedList<>();
			permission2List = new LinkedList<>();
			// Each permission not currently granted is added to its list. Example: with storage
			// granted and phone state denied, the first list ends up empty and the second holds
			// one entry.
			for(int i = 0; i< PrivacyPermissions1.length; i++){
				String p = PrivacyPermissions1[i];
				if(ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED){
					permission1List.add(p);
				}
			}
			for(int i = 0; i< PrivacyPermissions2.length; i++){
				String p = PrivacyPermissions2[i];
				if(ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED){
					permission2List.add(p);
				}
			}
			// Routing: nothing missing goes straight into the game, and missing storage opens the
			// storage dialog first. Only phone state missing opens the phone-state dialog, as in
			// the example above.
			if (permission1List.size() <= 0 && permission2List.size() <= 0) {
				EnterGame();
			} else {
				if(permission1List.size() > 0) {
					showDialogTipRead();
				}else if(permission2List.size() > 0) {
					showDialogTipPhoneState();
				}
			}
		}
		else
		{
			EnterGame();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 123 runs only on API 23 or above, and below that it does nothing. The two
		// permission checks do not influence the branch; the last dialog is closed and the game
		// starts whatever the outcome.
		if (requestCode == 123) {
			if (Build.VERSION.SDK_INT >= 23) {
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				EnterGame();
			}
		}
		else if(requestCode == 100){
			// Code 100 hands control back to the APK download manager to start the install.
			if(UpdateController.getInstance() != null &&
					BaseEngine.getInstance(ApkDownloadManager.class)!= null){
				BaseEngine.getInstance(ApkDownloadManager.class).requestInstall();
			}
		}
		else if(requestCode == 101){
			LogUtil.info("REQUEST_CODE_UNKNOWN_APP_CANCEL");
			// Code 101 only sets the flag here. The failure dialog is shown from onResume, after
			// the activity is back in front.
			beginInstallNewApk = true;
		}
	}

	/**
	 * Set by result code 101 and consumed by onResume. It is cleared before the delayed post, so
	 * later resumes do not queue the dialog again.
	 */
	boolean beginInstallNewApk = false;

	@Override
	protected void onResume() {
		super.onResume();
		//拒绝安装新apk后处理
		if(beginInstallNewApk){
			beginInstallNewApk = false;
			// The Handler is created in onResume, so it posts to the main thread. The dialog
			// appears 2000 ms after the activity resumes.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showDialogTipApkInstanllFailed();
				}
			}, 2000);
		}
	}

	private void showDialogTipApkInstanllFailed() {
		// Cannot be cancelled, and its only button kills the app's own process, so the player
		// cannot continue from here.
		dialog = new AlertDialog.Builder(this)
				.setTitle("更新失败")
				.setMessage("应用安装失败，请手动重启应用后再试")
				.setNegativeButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Process.killProcess(Process.myPid());
					}
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * 读取assets文件内容，失败时返回null
	 */
	private String getTermsString(String path){
		AssetManager assetManager = getAssets();
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bf = null;
		try {
			// The asset is decoded with the platform default charset.
			bf = new BufferedReader(new InputStreamReader(assetManager.open(path)));
			String line;
			// readLine strips line terminators and the lines are joined with nothing between them.
			// Any layout in the asset text must therefore come from its HTML markup, since
			// Html.fromHtml renders the result.
			while ((line = bf.readLine()) != null) {
				stringBuilder.append(line);
			}
			bf.close();
			return stringBuilder.toString();
		} catch (IOException e) {
			// On any read failure the stack trace is printed and the method falls through to
			// return null.
			e.printStackTrace();
		}
		return null;
	}

	// 用户协议提示
	private void showDialogTipUserProtectionAgreement() {

		// The span offsets below (42–50, 51–57, 58–68 and the final 70 characters) are fixed
		// character positions inside this string resource. Changing the text means moving them
		// too. A text shorter than 70 characters gives a negative start, and setSpan rejects it.
		String text = getString(R.string.protection_view_text2);
		String title = getString(R.string.protection_title);
		SpannableString clickableSpan = new SpannableString(text);
		clickableSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置前景色为白色
		// Each of the three link spans inflates the same agreement layout, fills it with a
		// different asset rendered as HTML, and shows it as its own dialog over this one.
		clickableSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				View view = View.inflate(FirstActivityBase.this, R.layout.fx_dialog_agreement, null);
				ScrollView sv = (ScrollView) view.findViewById(R.id.fx_sv);
				TextView tv = (TextView) view.findViewById(R.id.fx_tv_user);
				tv.setText(Html.fromHtml(getTermsString("user.txt")));
				tv.setEllipsize(TextUtils.TruncateAt.END);
				dialog = new AlertDialog.Builder(FirstActivityBase.this)
						.setView(view)
						.setTitle("用户协议")
						.setPositiveButton("确定", null)
						.show();
			}
		},42,50,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
		// Green is laid over the white base on the same range as the click span, so each link is
		// visibly marked.
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 42, 50, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色

		clickableSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				View view = View.inflate(FirstActivityBase.this, R.layout.fx_dialog_agreement, null);
				TextView tv = (TextView) view.findViewById(R.id.fx_tv_user);
				tv.setText(Html.fromHtml(getTermsString("privacy.txt")));
				tv.setEllipsize(TextUtils.TruncateAt.END);
				dialog = new AlertDialog.Builder(FirstActivityBase.this)
						.setView(view)
						.setTitle("隐私政策")
						.setPositiveButton("确定", null)
						.show();
			}
		},51,57,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 51, 57, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色

		clickableSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				View view = View.inflate(FirstActivityBase.this, R.layout.fx_dialog_agreement, null);
				TextView tv = (TextView) view.findViewById(R.id.fx_tv_user);
				tv.setText(Html.fromHtml(getTermsString("children_privacy.txt")));
				dialog = new AlertDialog.Builder(FirstActivityBase.this)
						.setView(view)
						.setTitle("儿童隐私保护指引")
						.setPositiveButton("确定", null)
						.show();
			}
		},58,68,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 58, 68, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色

		// Colours only the last 70 characters of the resource text grey.
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GRAY), text.length() - 70, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色

		TextView textView = new TextView(this);
		textView.setText(clickableSpan);
		// Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		// The agree label sits on the negative button and the disagree label on the positive one.
		// Both are wired by their listeners, not by button role.
		dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(textView)
				.setNegativeButton("同意", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The permissions notice opens first, then "1" is committed synchronously,
						// so the agreement is on disk before the player can leave the notice.
						showDialogTipPermissions();
						SharedPreferences preferences = getSharedPreferences(
								FILE_CONF_NAME, MODE_PRIVATE);
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString(GAME_SIGN, "1");
						edit.commit();
					}
				})
				.setPositiveButton("不同意", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Refusing opens a second prompt instead of quitting straight away.
						showDontAgreeDialog();
					}
				})
				.setCancelable(false)
				.show();
	}
	private void showDontAgreeDialog() {
		// Fixed offsets again: links at 5–13, 14–20 and 21–31, and grey over the last 10
		// characters, so the resource text must be at least 31 characters long.
		String text = getString(R.string.agreeTip_title);
		SpannableString clickableSpan = new SpannableString(text);
		clickableSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置前景色为白色
		clickableSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				View view = View.inflate(FirstActivityBase.this, R.layout.fx_dialog_agreement, null);
				TextView tv = (TextView) view.findViewById(R.id.fx_tv_user);
				tv.setText(Html.fromHtml(getTermsString("user.txt")));
				dialog = new AlertDialog.Builder(FirstActivityBase.this)
						.setView(view)
						.setTitle("用户协议")
						.setPositiveButton("确定", null)
						.show();
			}
		},5,13,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 5, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色

		clickableSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				View view = View.inflate(FirstActivityBase.this, R.layout.fx_dialog_agreement, null);
				TextView tv = (TextView) view.findViewById(R.id.fx_tv_user);
				tv.setText(Html.fromHtml(getTermsString("privacy.txt")));
				dialog = new AlertDialog.Builder(FirstActivityBase.this)
						.setView(view)
						.setTitle("隐私政策")
						.setPositiveButton("确定", null)
						.show();
			}
		},14,20,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色

		clickableSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				View view = View.inflate(FirstActivityBase.this, R.layout.fx_dialog_agreement, null);
				TextView tv = (TextView) view.findViewById(R.id.fx_tv_user);
				tv.setText(Html.fromHtml(getTermsString("children_privacy.txt")));
				dialog = new AlertDialog.Builder(FirstActivityBase.this)
						.setView(view)
						.setTitle("儿童隐私保护指引")
						.setPositiveButton("确定", null)
						.show();
			}
		},21,31,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 21, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色

		clickableSpan.setSpan(new ForegroundColorSpan(Color.GRAY), text.length() - 10, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色

		TextView textView = new TextView(this);
		textView.setText(clickableSpan);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		dialog = new AlertDialog.Builder(this)
				.setTitle("温馨提示")
				.setView(textView)
				.setNegativeButton("我再想想", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Going back rebuilds the whole agreement dialog from scratch, so the
						// player can loop between the two prompts.
						showDialogTipUserProtectionAgreement();
					}
				})
				.setPositiveButton("取消授权", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Withdrawing closes only this activity, and nothing is written to
						// preferences. The agreement prompt therefore appears again on the next
						// launch.
						finish();
					}
				})
				.setCancelable(false)
				.show();
	}

	private void showDialogTipRead() {
		// toArray fills this array, which is exactly the size of the list of missing storage
		// permissions, so it requires CheckPermissions2 to have filled permission1List.
		final String[] permissions = new String[permission1List.size()];
		// Link offsets 78–84, 85–89 and 90–98 index into this string resource and must follow any
		// edit to its text.
		String text = getString(R.string.readwrite_msg);
		SpannableString clickableSpan = new SpannableString(text);
		clickableSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		clickableSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				View view = View.inflate(FirstActivityBase.this, R.layout.fx_dialog_agreement, null);
				TextView tv = (TextView) view.findViewById(R.id.fx_tv_user);
				tv.setText(Html.fromHtml(getTermsString("user.txt")));
				dialog = new AlertDialog.Builder(FirstActivityBase.this)
						.setView(view)
						.setTitle("云帆用户协议")
						.setPositiveButton("确定", null)
						.show();
			}
		}, 78, 84, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 78, 84, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色
		clickableSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				View view = View.inflate(FirstActivityBase.this, R.layout.fx_dialog_agreement, null);
				TextView tv = (TextView) view.findViewById(R.id.fx_tv_user);
				tv.setText(Html.fromHtml(getTermsString("privacy.txt")));
				dialog = new AlertDialog.Builder(FirstActivityBase.this)
						.setView(view)
						.setTitle("隐私政策")
						.setPositiveButton("确定", null)
						.show();
			}
		}, 85, 89, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 85, 89, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色
		clickableSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				View view = View.inflate(FirstActivityBase.this, R.layout.fx_dialog_agreement, null);
				TextView tv = (TextView) view.findViewById(R.id.fx_tv_user);
				tv.setText(Html.fromHtml(getTermsString("children_privacy.txt")));
				dialog = new AlertDialog.Builder(FirstActivityBase.this)
						.setView(view)
						.setTitle("儿童隐私保护指引")
						.setPositiveButton("确定", null)
						.show();
			}
		}, 90, 98, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 90, 98, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色

		TextView textView = new TextView(this);
		textView.setText(clickableSpan);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		dialog = new AlertDialog.Builder(this).setTitle("存储权限获取说明").setView(textView)
				.setNegativeButton("同意", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The request uses code 321, and its result reaches
								// onRequestPermissionsResult, which moves on to the phone-state
								// step.
								ActivityCompat.requestPermissions(FirstActivityBase.this, permission1List.toArray(permissions), 321);
							}
						})
				.setPositiveButton("拒绝", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Refusing storage still goes on to the phone-state explanation, or
								// into the game when phone state is already granted.
								showDialogTipPhoneState();
							}
						})
				.setCancelable(false).show();
	}

	private void showDialogTipPhoneState() {
		// Phone state already granted: there is nothing to ask for.
		if (permission2List.size() <= 0) {
			EnterGame();
			return;
		}
		// The same sizing as in the storage dialog: the array length matches the list of missing
		// phone-state permissions.
		final String[] permissions = new String[permission2List.size()];

		// Link offsets 93–99, 100–104 and 105–113 are fixed positions in this resource text.
		String text = getString(R.string.readphone_msg);
		SpannableString clickableSpan = new SpannableString(text);
		clickableSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		clickableSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				View view = View.inflate(FirstActivityBase.this, R.layout.fx_dialog_agreement, null);
				TextView tv = (TextView) view.findViewById(R.id.fx_tv_user);
				tv.setText(Html.fromHtml(getTermsString("user.txt")));
				dialog = new AlertDialog.Builder(FirstActivityBase.this)
						.setView(view)
						.setTitle("云帆用户协议")
						.setPositiveButton("确定", null)
						.show();
			}
		}, 93, 99, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 93, 99, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色
		clickableSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				View view = View.inflate(FirstActivityBase.this, R.layout.fx_dialog_agreement, null);
				TextView tv = (TextView) view.findViewById(R.id.fx_tv_user);
				tv.setText(Html.fromHtml(getTermsString("privacy.txt")));
				dialog = new AlertDialog.Builder(FirstActivityBase.this)
						.setView(view)
						.setTitle("隐私政策")
						.setPositiveButton("确定", null)
						.show();
			}
		}, 100, 104, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 100, 104, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色
		clickableSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				View view = View.inflate(FirstActivityBase.this, R.layout.fx_dialog_agreement, null);
				TextView tv = (TextView) view.findViewById(R.id.fx_tv_user);
				tv.setText(Html.fromHtml(getTermsString("children_privacy.txt")));
				dialog = new AlertDialog.Builder(FirstActivityBase.this)
						.setView(view)
						.setTitle("儿童隐私保护指引")
						.setPositiveButton("确定", null)
						.show();
			}
		}, 105, 113, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
		clickableSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 105, 113, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色

		TextView textView = new TextView(this);
		textView.setText(clickableSpan);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		dialog = new AlertDialog.Builder(this).setTitle("设备信息收集说明").setView(textView)
				.setNegativeButton("同意", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The result comes back under code 321, and
								// onRequestPermissionsResult then enters the game.
								ActivityCompat.requestPermissions(FirstActivityBase.this, permission2List.toArray(permissions), 321);
							}
						})
				.setPositiveButton("拒绝", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Refusing phone state still enters the game; nothing here blocks
								// on it.
								EnterGame();
							}
						})
				.setCancelable(false).show();
	}

	// 提示权限
	private void showDialogTipPermissions() {
		// Red marks characters 0–9 and 57–65 of this resource text, so the text must be at least
		// 65 characters long. It has no clickable spans.
		String text = getString(R.string.all_msg2);
		SpannableString clickableSpan = new SpannableString(text);
		clickableSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置前景色为白色
		clickableSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色
		clickableSpan.setSpan(new ForegroundColorSpan(Color.RED), 57, 65, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字颜色
		TextView textView = new TextView(this);
		textView.setText(clickableSpan);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		// Cannot be cancelled, so its single button is the only way on, and that button calls
		// EnterGame directly without any permission request.
		dialog = new AlertDialog.Builder(this)
				.setTitle("权限说明")
				.setView(textView)
				.setNegativeButton("我已了解",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								EnterGame();
							}
						}).setCancelable(false).show();
	}
}
