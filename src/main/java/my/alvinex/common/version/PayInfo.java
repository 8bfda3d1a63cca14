package my.alvinex.common.version;

import org.json.JSONObject;

/**
 * The order the game passes to pay, as JSON.
 */
public class PayInfo {
    public String roleId;
    public String serverId;
    public String orderId;
    // 元
    public int amount;
    public String productId;
    public String roleName;
    public String serverName;
    public String productName;
    public String extend;
    public String notifyUrl;

    /**
     * Missing keys give "" (amount 0); text that is no JSON gives an empty order.
     */
    public static PayInfo parse(String json) {
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (Exception e) {
            obj = new JSONObject();
        }
        PayInfo info = new PayInfo();
        info.roleId = obj.optString("roleId");
        info.serverId = obj.optString("serverId");
        info.orderId = obj.optString("orderId");
        info.amount = obj.optInt("amount");
        info.productId = obj.optString("productId");
        info.roleName = obj.optString("roleName");
        info.serverName = obj.optString("serverName");
        info.productName = obj.optString("productName");
        info.extend = obj.optString("extend");
        info.notifyUrl = obj.optString("notifyUrl");
        return info;
    }
}
