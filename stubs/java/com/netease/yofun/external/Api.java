package com.netease.yofun.external;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.netease.yofun.core.ConfigFlow;
import com.netease.yofun.core.LoginRequest;
import com.netease.yofun.core.ResultListener;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;
import com.netease.yofun.network.NetworkClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the hub SDK's facade (stubs/): init (device registration + config), login, a pay
 * that answers "unpaid", logout, a quit dialog and role events. Every result goes to the
 * registered HubActions on the main thread.
 */
public class Api {
    /** Pay result codes, as AllPlugin reads them. */
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_UNPAID = 9000;
    public static final int PAY_CANCEL = 9002;

    private static final Api INSTANCE = new Api();

    /** Only a test's own call changes this; nothing else sets it. */
    private static volatile int payResultForTest = PAY_UNPAID;

    private final List<HubAction> actions = new ArrayList<HubAction>();
    private final List<PayInfo> payInfos = new ArrayList<PayInfo>();
    private final List<GameEventInfo> gameEvents = new ArrayList<GameEventInfo>();
    private final HubInfo info = new HubInfo();
    private volatile Application application;

    public static Api getInstance() {
        return INSTANCE;
    }

    public void register(HubAction action) {
        if (action == null) {
            return;
        }
        synchronized (actions) {
            if (!actions.contains(action)) {
                actions.add(action);
            }
        }
    }

    public void unregister(HubAction action) {
        synchronized (actions) {
            actions.remove(action);
        }
    }

    public Application getApplication() {
        return application;
    }

    public HubInfo getInfo() {
        return info;
    }

    /** The hub's init: device registration, then the config request, then onInit and onSplash. */
    public void splashCreate(Activity activity) {
        application = activity.getApplication();
        new ConfigFlow(application, new ResultListener() {
            @Override
            public void onResult(final int code, final String msg, Object data) {
                dispatch(new Delivery() {
                    @Override
                    public void deliver(HubAction action) {
                        action.onInit(code, msg);
                    }
                });
                dispatch(new Delivery() {
                    @Override
                    public void deliver(HubAction action) {
                        action.onSplash();
                    }
                });
            }
        }).start();
    }

    /** Signs in with the registered device; a failure answers onLogin(code, msg, null). */
    public void login(Activity activity) {
        application = activity.getApplication();
        new LoginRequest(application, new ResultListener() {
            @Override
            public void onResult(final int code, final String msg, Object data) {
                final UserInfo user = code == 0 ? (UserInfo) data : null;
                dispatch(new Delivery() {
                    @Override
                    public void deliver(HubAction action) {
                        action.onLogin(code, msg, user);
                    }
                });
            }
        }).send();
    }

    /** Records the order and answers it; the stand-in charges nothing, so the answer is unpaid. */
    public void pay(Activity activity, final PayInfo payInfo) {
        synchronized (payInfos) {
            payInfos.add(payInfo);
        }
        final int code = payResultForTest;
        final String msg;
        if (code == PAY_SUCCESS) {
            msg = "支付成功";
        } else if (code == PAY_CANCEL) {
            msg = "支付取消";
        } else {
            msg = "未支付";
        }
        dispatch(new Delivery() {
            @Override
            public void deliver(HubAction action) {
                action.onPay(code, msg, payInfo);
            }
        });
    }

    public void logout(Activity activity) {
        info.setHubUid(null);
        dispatch(new Delivery() {
            @Override
            public void deliver(HubAction action) {
                action.onLogout();
            }
        });
    }

    /** Asks the player with a dialog; the answer goes out as onQuit(true/false). */
    public void quit(final Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("退出游戏")
                        .setMessage("确定要退出游戏吗？")
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dispatchQuit(true);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dispatchQuit(false);
                            }
                        })
                        .show();
            }
        });
    }

    public void uploadGameEventInfo(Activity activity, GameEventInfo eventInfo) {
        synchronized (gameEvents) {
            gameEvents.add(eventInfo);
        }
    }

    /** The last order passed to pay, or null. */
    public PayInfo getLastPayInfo() {
        synchronized (payInfos) {
            return payInfos.isEmpty() ? null : payInfos.get(payInfos.size() - 1);
        }
    }

    /** The events passed to uploadGameEventInfo, oldest first. */
    public List<GameEventInfo> getGameEvents() {
        synchronized (gameEvents) {
            return Collections.unmodifiableList(new ArrayList<GameEventInfo>(gameEvents));
        }
    }

    /** For tests only: the code the next pay answers with (default PAY_UNPAID). */
    public static void setPayResultForTest(int code) {
        payResultForTest = code;
    }

    /** For tests only: forgets actions, records, the session and the network client's state. */
    public static void resetForTest() {
        Api api = INSTANCE;
        synchronized (api.actions) {
            api.actions.clear();
        }
        synchronized (api.payInfos) {
            api.payInfos.clear();
        }
        synchronized (api.gameEvents) {
            api.gameEvents.clear();
        }
        api.info.setHubUid(null);
        api.application = null;
        payResultForTest = PAY_UNPAID;
        NetworkClient.getInstance().clear();
    }

    private void dispatchQuit(final boolean quit) {
        dispatch(new Delivery() {
            @Override
            public void deliver(HubAction action) {
                action.onQuit(quit);
            }
        });
    }

    private interface Delivery {
        void deliver(HubAction action);
    }

    /** Always posted to the main thread; the actions are copied when the delivery runs. */
    private void dispatch(final Delivery delivery) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<HubAction> copy;
                synchronized (actions) {
                    copy = new ArrayList<HubAction>(actions);
                }
                for (HubAction action : copy) {
                    delivery.deliver(action);
                }
            }
        });
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
