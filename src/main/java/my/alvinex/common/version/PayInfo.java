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
    public Integer amount;
    public String productId;
    public String roleName;
    public String serverName;
    public String productName;
    public String extend;
    public String notifyUrl;

    /**
     * A key the JSON lacks stays null (the amount too), so that the order that is passed on
     * lacks it as well; text that is no JSON gives an empty order.
     */
    public static PayInfo parse(String json) {
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (Exception e) {
            obj = new JSONObject();
        }
        PayInfo info = new PayInfo();
        info.roleId = obj.optString("roleId", null);
        info.serverId = obj.optString("serverId", null);
        info.orderId = obj.optString("orderId", null);
        info.amount = obj.has("amount") ? obj.optInt("amount") : null;
        info.productId = obj.optString("productId", null);
        info.roleName = obj.optString("roleName", null);
        info.serverName = obj.optString("serverName", null);
        info.productName = obj.optString("productName", null);
        info.extend = obj.optString("extend", null);
        info.notifyUrl = obj.optString("notifyUrl", null);
        return info;
    }
}
