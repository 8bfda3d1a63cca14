package com.tencent.tmgp.longchengjue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.yofun.external.Api;
import com.privevia.sdk.AllPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import my.alvinex.common.callback.RestartLauncher;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.def.LoadingState;
import my.alvinex.common.download.TaskRunner;
import my.alvinex.common.download.UnzipTask;
import my.alvinex.common.layout.DownloadProgress;
import my.alvinex.common.layout.ProgressCalculator;
import my.alvinex.common.layout.UpdateOverlay;
import my.alvinex.common.update.UpdateController;
import my.alvinex.common.update.WZEngineHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * Runs the app under Robolectric as Android does: the launcher intent, then every activity of
 * the app that the app starts, with the main looper running in step with real time (the update's
 * threads are real).
 */
public class AppDriver {
    // Statics that a new process starts afresh (the Application itself stays).
    static final Class<?>[] PROCESS_STATE = {AppConfig.class, UpdateController.class, UpdateOverlay.class,
            RestartLauncher.class, ProgressCalculator.class, LoadingState.class, DownloadProgress.class,
            UnzipTask.class, AllPlugin.class};
    static Map<Field, Object> snapshot;

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    // Started activities of other apps (settings, the package installer)
    public final List<Intent> otherIntents = new ArrayList<>();

    /**
     * Static state as a new process of the same install has it.
     */
    public static void newProcess() throws Exception {
        TaskRunner.reset();
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        if (snapshot == null) {
            snapshot = new HashMap<>();
            for (Class<?> c : PROCESS_STATE) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        snapshot.put(f, f.get(null));
                    }
                }
            }
        } else {
            for (Map.Entry<Field, Object> e : snapshot.entrySet()) {
                e.getKey().set(null, e.getValue());
            }
        }
        new WZEngineHelper().reinit(RuntimeEnvironment.getApplication());
        Api.resetForTest();
    }

    /**
     * Stops what the last run left going: the update's threads and the overlay's timer.
     */
    public static void stopTasks() {
        TaskRunner.reset();
        UpdateOverlay.getInstance().cancelProgress();
    }

    /**
     * Ends this process as the system kills one (nothing more of it runs, its files stay) and
     * gives the driver of a new one.
     */
    public AppDriver kill() throws Exception {
        // the hub's init requests run on threads of their own: let them answer this process
        if (find(MainActivity.class) != null) runUntil(() -> AllPlugin.isInit, 5000);
        stopTasks();
        newProcess();
        return new AppDriver();
    }

    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            activities.add(controller);
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper for ms of real time and at least ms of the looper's clock.
     */
    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /**
     * Runs the main looper until done holds (true) or ms passed (false), both in real time, for the
     * app's threads, and on the looper's clock, for its delayed messages on a busy machine.
     */
    public boolean runUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        long clockEnd = SystemClock.uptimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            follow();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end && SystemClock.uptimeMillis() >= clockEnd) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Starts what the app started and ends what it finished
    void follow() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                start(intent);
            } else {
                otherIntents.add(intent);
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
                activities.remove(c);
            }
        }
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> type) {
        for (ActivityController<? extends Activity> c : activities) {
            if (type.isInstance(c.get())) return (T) c.get();
        }
        return null;
    }

    // The last shown dialog that still shows
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /**
     * The texts shown: the top activity's, then the showing dialog's.
     */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (top() != null) texts.addAll(textsOf(top()));
        if (dialog() != null) collect(dialog().getWindow().getDecorView(), texts, null);
        return texts;
    }

    public static List<String> textsOf(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts, null);
        return texts;
    }

    static void collect(View view, List<String> texts, List<TextView> views) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            if (texts != null) texts.add(((TextView) view).getText().toString());
            if (views != null) views.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, views);
            }
        }
    }

    /**
     * Taps what shows the label (spaces aside): a dialog's button or link word first, then the
     * activity's. False when nothing shows it.
     */
    public boolean tap(String label) {
        List<View> roots = new ArrayList<>();
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        String wanted = label.replaceAll("\\s", "");
        for (View root : roots) {
            List<TextView> views = new ArrayList<>();
            collect(root, null, views);
            for (TextView view : views) {
                CharSequence text = view.getText();
                if (text.toString().replaceAll("\\s", "").equals(wanted)) {
                    view.performClick();
                    run(50);
                    return true;
                }
                int at = text.toString().indexOf(label);
                if (at >= 0 && text instanceof Spanned) {
                    for (ClickableSpan span : ((Spanned) text).getSpans(at, at + label.length(), ClickableSpan.class)) {
                        span.onClick(view);
                        run(50);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Draws the top activity, and the showing dialog centred over it, into a PNG.
     */
    public void screenshot(File png) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog() != null) {
            View d = dialog().getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
