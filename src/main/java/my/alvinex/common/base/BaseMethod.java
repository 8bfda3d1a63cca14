/*
 * Base activity over the Unity player that passes native results back to the game. Each send
 * method forwards a fixed callback name and a string to RestartLauncher.sendMessage, and init is
 * left for subclasses to implement. Only sendCallback records the last login result, which
 * GetLastLoginData returns and ClearLastLoginData resets; the other login paths do not touch it.
 */
package my.alvinex.common.base;

import com.unity3d.player.UnityPlayerActivity;

import my.alvinex.common.callback.RestartLauncher;

import org.json.JSONObject;

public abstract class BaseMethod extends UnityPlayerActivity {

    public abstract void init();

    /**
     * Empty until a login result passes through sendCallback, and ClearLastLoginData sets it back
     * to empty rather than null.
     */
    private String LastLoginData = "";

    public void sendInitCallback(String result) {
        RestartLauncher.sendMessage(RestartLauncher.INIT_CALLBACK, result);
    }

    public void sendLoginCallback(String result) {
        RestartLauncher.sendMessage(RestartLauncher.LOGIN_CALLBACK, result);
    }

    public void sendPayCallback(String result) {
        RestartLauncher.sendMessage(RestartLauncher.PAY_CALLBACK, result);
    }

    public void sendLogoutCallback(String result) {
        RestartLauncher.sendMessage(RestartLauncher.LOGOUT_CALLBACK, result);
    }

    public void sendOpenQuitWndCallback()
    {
        // Sends null as the payload because this event carries no data.
        RestartLauncher.sendMessage(RestartLauncher.OPEN_QUIT_WND_CALLBACK, null);
    }

    /**
     * 登录成功回调，登录信息以json格式发送
     */
    public void onLoginSuccessCallBack(String uin, String token,
                                       String type, String time, String ext, String code, String sign)
    {
        // Null optional fields are left out of the JSON. A null uin or token removes its key,
        // because put with a null value removes the mapping. An exception is swallowed, so
        // whatever was put before it is still sent.
        JSONObject json = new JSONObject();
        try {
            json.put("userid", uin);
            json.put("Token", token);
            if (type != null) {
                json.put("type", type);
            }
            if (time != null) {
                json.put("time", time);
            }
            if (ext != null) {
                json.put("ext", ext);
            }
            if (code != null) {
                json.put("Code", code);
            }
            if (sign != null) {
                json.put("sign", sign);
            }
        }
        catch (Exception e) {
        }
        RestartLauncher.sendMessage(RestartLauncher.LOGIN_CALLBACK, json.toString());
    }

    public void sendCallback(String methodName, String result)
    {
        RestartLauncher.sendMessage(methodName, result);

        // This is a reference comparison, so the result is stored only when the caller passes the
        // LOGIN_CALLBACK constant itself; the message is sent whether or not it matches.
        if(RestartLauncher.LOGIN_CALLBACK == methodName)
        {
            LastLoginData = result;
        }
    }

    public String GetLastLoginData()
    {
        return LastLoginData;
    }

    public void ClearLastLoginData()
    {
        LastLoginData = "";
    }

    /**
     * 关闭游戏
     */
    public void finishGame() {
        try {
            finish();
            // System.exit ends the process right after finish is requested; an exception from
            // either call is swallowed.
            System.exit(0);
        } catch (Exception e) {
        }
    }
}
