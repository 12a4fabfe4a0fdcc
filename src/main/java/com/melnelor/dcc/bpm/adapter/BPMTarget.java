/*
 * Wraps a JSON description of who may take the next process activities. The items under
 * "activities", "specialactivities1" and "specialactivities2" become BPMTargetActivity objects on
 * first access. Each of the three lists is built once and cached, and each of its activities gets
 * a back-reference to this target. Lookups by name search only the regular activities list. Raw
 * JSON keys can also be read directly through getProperty and getStringProperty.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BPMTarget implements Target {
    /**
     * Source JSON that every lazy list reads from, so it must be set before the first list getter
     * runs.
     */
    private JSONObject original;
    private String activitySelectType;
    private List<TargetActivity> activities = null;

    private List<TargetActivity> specialActivities1 = null;
    private List<TargetActivity> specialActivities2 = null;

    /**
     * Only activitySelectType is copied eagerly, and a missing key gives an empty string.
     */
    public BPMTarget(JSONObject jsonObject) {
        this.setOriginal(jsonObject);
        this.setActivitySelectType(jsonObject.optString("activitySelectType"));
    }

    public String getActivitySelectType() {
        return activitySelectType;
    }

    public void setActivitySelectType(String activitySelectType) {
        this.activitySelectType = activitySelectType;
    }

    public List<TargetActivity> getActivities() {
        if (this.activities == null) {
            this.activities = new ArrayList<>();
            // A missing "activities" object, or one without "items", yields an empty list.
            this.activities.addAll(this.buildTargetActivityList(this.getOriginal().optJSONObject("activities", new JSONObject()).optJSONArray("items"), this));
        }
        return activities;
    }

    /**
     * Entries that are not JSON objects are skipped rather than failing, so items [ {..}, 5, {..}
     * ] yield two activities. A null or empty array returns an empty list.
     */
    private List<TargetActivity> buildTargetActivityList(JSONArray ja, Target target) {
        List<TargetActivity> list = new ArrayList<>();
        if (ja == null || ja.length() == 0) {
            return list;
        }
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.optJSONObject(i);
            if (jo != null) {
                TargetActivity targetActivity = new BPMTargetActivity(jo);
                // Each activity points back to the target that produced it.
                targetActivity.setTarget(target);
                list.add(targetActivity);
            }
        }
        return list;
    }

    /**
     * Setting a list bypasses lazy loading, and passing null makes the next getActivities call
     * rebuild the list from the JSON.
     */
    public void setActivities(List<TargetActivity> activities) {
        this.activities = activities;
    }

    public List<TargetActivity> getSpecialActivities1() {
        if (this.specialActivities1 == null) {
            this.specialActivities1 = new ArrayList<>();
            // Keys "specialactivities1" and "specialactivities2" are all lower case, unlike
            // "activities"; a missing object likewise yields an empty list.
            this.specialActivities1.addAll(this.buildTargetActivityList(this.getOriginal().optJSONObject("specialactivities1", new JSONObject()).optJSONArray("items"), this));
        }
        return specialActivities1;
    }

    public void setSpecialActivities1(List<TargetActivity> specialActivities1) {
        this.specialActivities1 = specialActivities1;
    }

    public List<TargetActivity> getSpecialActivities2() {
        if (this.specialActivities2 == null) {
            this.specialActivities2 = new ArrayList<>();
            this.specialActivities2.addAll(this.buildTargetActivityList(this.getOriginal().optJSONObject("specialactivities2", new JSONObject()).optJSONArray("items"), this));
        }
        return specialActivities2;
    }

    public void setSpecialActivities2(List<TargetActivity> specialActivities2) {
        this.specialActivities2 = specialActivities2;
    }

    public JSONObject getOriginal() {
        return original;
    }

    public void setOriginal(JSONObject original) {
        this.original = original;
    }

    /**
     * Returns null both when no JSON is held and when the key is absent.
     */
    public Object getProperty(String propertyName) {
        if (this.original != null)
            return this.original.opt(propertyName);
        return null;
    }

    /**
     * Unlike getProperty, a missing key yields an empty string here, and null means that no JSON
     * is held at all.
     */
    public String getStringProperty(String propertyName) {
        if (this.original != null)
            return this.original.optString(propertyName);
        return null;
    }

    /**
     * 根据活动名获取活动对象
     * 只返回正常活动对象
     * @param activityName 活动名
     * @return 所找到的对象
     */
    public TargetActivity getActivityByName(String activityName) {
        // The first match in list order wins. The comparison is exact and case sensitive, and the
        // two special activity lists are not searched.
        for (TargetActivity targetActivity : this.getActivities()) {
            if (targetActivity.getName().equals(activityName)) {
                return targetActivity;
            }
        }
        return null;
    }

    /**
     * Uses the same search as getActivityByName, so a null result can mean that no name matched or
     * that the matched activity has no group name.
     */
    public String getGroupNameByName(String activityName) {
        for (TargetActivity targetActivity : this.getActivities()) {
            if (targetActivity.getName().equals(activityName)) {
                return targetActivity.getGroupName();
            }
        }
        return null;
    }
}
