package my.alvinex.common.version;

import org.json.JSONObject;

/**
 * The role data the game passes to submitExtendData, as JSON. type: 1 create, 2 and 3 start
 * (enter the game), 4 level up.
 */
public class RoleInfo {
    public int type;
    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public String level;
    public String vip;
    public String power;
    public String gender;
    public String professionId;
    public String profession;
    public String partyId;
    public String partyName;

    /**
     * Missing keys give "" (type 0); text that is no JSON gives an empty role.
     */
    public static RoleInfo parse(String json) {
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (Exception e) {
            obj = new JSONObject();
        }
        RoleInfo info = new RoleInfo();
        info.type = obj.optInt("type");
        info.serverId = obj.optString("serverId");
        info.serverName = obj.optString("serverName");
        info.roleId = obj.optString("roleId");
        info.roleName = obj.optString("roleName");
        info.level = obj.optString("level");
        info.vip = obj.optString("vip");
        info.power = obj.optString("power");
        info.gender = obj.optString("gender");
        info.professionId = obj.optString("professionId");
        info.profession = obj.optString("profession");
        info.partyId = obj.optString("partyId");
        info.partyName = obj.optString("partyName");
        return info;
    }
}
