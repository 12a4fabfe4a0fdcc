/*
 * Holds one selectable activity of a process target: who may be picked for it and how that choice
 * is filtered. The constructor copies the names, role, user type, filter settings and forward flag
 * from the JSON. It also derives two values: a default filter type and a merged list of
 * organisation ids. The user lists stay inside the JSON until requested; they are then parsed with
 * fastjson into UserVO objects or plain strings and cached. The owning Target is attached
 * afterwards through setTarget.
 */
package com.melnelor.dcc.bpm.adapter;

import com.alibaba.fastjson.JSONArray;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.vo.orup.UserVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BPMTargetActivity implements TargetActivity {
    private JSONObject original;
    private String name;
    private String activityId;
    private String activityName;
    private String filterType;
    private String sqlFilter;
    /**
     * 组织ID列表
     */
    private List<Integer> filterOrganIds;
    private String systemRoleName;
    private String selectionType;
    private Target target;
    private String userType;
    private String groupName;

    private Boolean subActivity;

    private List<UserVO> usersSelectable;
    private List<UserVO> userSelected;
    private List<String> userLoginNameSelected;

    /**
     * Several key names differ from the field names: systemRoleName comes from "sysRoleName",
     * userType from "getUserType", and subActivity from "isForward", which defaults to false.
     */
    public BPMTargetActivity(JSONObject jo) {

        this.setActivityId(jo.optString("activityId"));
        this.setActivityName(jo.optString("activityName"));
        this.setName(jo.optString("name"));
        this.setSystemRoleName(jo.optString("sysRoleName"));
        this.setUserType(jo.optString("getUserType"));

        String filterType = jo.optString("filterType");
        // A role name without an explicit filter type implies type "2". For example,
        // {"sysRoleName":"r"} gives "2", {"filterType":"1","sysRoleName":"r"} keeps "1", and an
        // entry with neither key gives an empty string.
        if ((filterType == null || filterType.length() == 0) && this.getSystemRoleName() != null && this.getSystemRoleName().length() > 0) {
            filterType = "2";
        }
        this.setFilterType(filterType);

        this.filterOrganIds = new ArrayList<>();
        // Zero counts as absent, so an id of 0 is never added, and the single id always goes
        // first.
        if (jo.optInt("filterOrgId", 0) != 0) {
            this.filterOrganIds.add(jo.optInt("filterOrgId", 0));
        }
        // The comma list is appended after the single id without removing duplicates, so
        // filterOrgId 5 with filterOrgIds "7,5" gives [5, 7, 5]. Each part goes to
        // Integer.parseInt untrimmed, so "7, 5" or "7,,5" throws a NumberFormatException out of
        // the constructor.
        if (!StringUtil.isEmpty(jo.optString("filterOrgIds"))) {
            String[] orgIds = jo.optString("filterOrgIds").split(",");
            for (String orgId : orgIds) {
                this.filterOrganIds.add(Integer.parseInt(orgId));
            }
        }
        this.setSqlFilter(jo.optString("sqlFilter"));

        this.setSubActivity(jo.optBoolean("isForward", false));

        // Stored last; the lazy user-list getters read their items from this object.
        this.setOriginal(jo);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /**
     * 流程选人过滤方式
     *
     * @return 过滤方式
     */
    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    /**
     * 获取流程选人过滤sql
     *
     * @return 过滤sql
     */
    public String getSqlFilter() {
        return sqlFilter;
    }

    public void setSqlFilter(String sqlFilter) {
        this.sqlFilter = sqlFilter;
    }

    /**
     * 过滤sql非空且不含delete/drop/truncate时有效
     */
    public boolean isSqlFilterEffect() {
        // The check is a case-insensitive substring match on the whole text, so a filter that
        // mentions a column such as "is_deleted" also returns false, as does an empty string.
        if (this.sqlFilter == null || this.sqlFilter.length() == 0
                || this.sqlFilter.toLowerCase().contains("delete")
                || this.sqlFilter.toLowerCase().contains("drop")
                || this.sqlFilter.toLowerCase().contains("truncate")) {
            return false;
        }
        return true;
    }

    public List<Integer> getFilterOrganIds() {
        // A null set through setFilterOrganIds is replaced here with a new empty list, so callers
        // never receive null.
        if (this.filterOrganIds == null) {
            this.filterOrganIds = new ArrayList<>();
        }
        return filterOrganIds;
    }

    public void setFilterOrganIds(List<Integer> filterOrganIds) {
        this.filterOrganIds = filterOrganIds;
    }

    public String getSystemRoleName() {
        return systemRoleName;
    }

    public void setSystemRoleName(String systemRoleName) {
        this.systemRoleName = systemRoleName;
    }

    public String getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(String selectionType) {
        this.selectionType = selectionType;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    /**
     * The constructor does not read this from the JSON, so it stays null until this setter is
     * called.
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Boolean getSubActivity() {
        return subActivity;
    }

    public void setSubActivity(Boolean subActivity) {
        this.subActivity = subActivity;
    }

    public JSONObject getOriginal() {
        return original;
    }

    public void setOriginal(JSONObject original) {
        this.original = original;
    }

    public Object getProperty(String propertyName) {
        if (this.original != null)
            return this.original.opt(propertyName);
        return null;
    }

    public String getStringProperty(String propertyName) {
        if (this.original != null)
            return this.original.optString(propertyName);
        return null;
    }

    public Target getTarget() {
        return target;
    }

    @Override
    public void setTarget(Target target) {
        this.target = target;
    }

    /**
     * Built once from the "items" text inside the "usersSelectable" object. optString turns a JSON
     * array into its JSON text, which fastjson then maps onto UserVO. If the wrapper object is
     * missing, the list stays empty; a later setUsersSelectable call replaces it.
     */
    public List<UserVO> getUsersSelectable() {
        if (this.usersSelectable == null) {
            this.usersSelectable = new ArrayList<>();
            if (this.getOriginal().optJSONObject("usersSelectable") != null && !StringUtil.isEmpty(this.getOriginal().optJSONObject("usersSelectable").optString("items"))) {
                this.usersSelectable.addAll(JSONArray.parseArray(this.getOriginal().optJSONObject("usersSelectable").optString("items"), UserVO.class));
            }
        }
        return usersSelectable;
    }

    public void setUsersSelectable(List<UserVO> usersSelectable) {
        this.usersSelectable = usersSelectable;
    }

    /**
     * Follows the same lazy pattern as getUsersSelectable, reading the "userSelected" wrapper.
     */
    public List<UserVO> getUserSelected() {
        if (this.userSelected == null) {
            this.userSelected = new ArrayList<>();
            if (this.getOriginal().optJSONObject("userSelected") != null && !StringUtil.isEmpty(this.getOriginal().optJSONObject("userSelected").optString("items"))) {
                this.userSelected.addAll(JSONArray.parseArray(this.getOriginal().optJSONObject("userSelected").optString("items"), UserVO.class));
            }
        }
        return userSelected;
    }

    public void setUserSelected(List<UserVO> userSelected) {
        this.userSelected = userSelected;
    }

    /**
     * Follows the same lazy pattern, but reads the items from "userLoginNameSelected" as plain
     * login-name strings.
     */
    public List<String> getUserLoginNameSelected() {
        if (this.userLoginNameSelected == null) {
            this.userLoginNameSelected = new ArrayList<>();
            if (this.getOriginal().optJSONObject("userLoginNameSelected") != null && !StringUtil.isEmpty(this.getOriginal().optJSONObject("userLoginNameSelected").optString("items"))) {
                this.userLoginNameSelected.addAll(JSONArray.parseArray(this.getOriginal().optJSONObject("userLoginNameSelected").optString("items"), String.class));
            }
        }
        return userLoginNameSelected;
    }

    public void setUserLoginNameSelected(List<String> userLoginNameSelected) {
        this.userLoginNameSelected = userLoginNameSelected;
    }
}
