/*
 * Holds a data type's id, name, snapshot id and property list, with flags that record whether it
 * is loaded and whether it may be disposed. dispose releases the properties only while canDispose
 * is true, so clearing that flag keeps the list alive through dispose calls.
 */
package com.melnelor.dcc.bpm.adapter;

import java.io.Serializable;
import java.util.List;

public class BPMDataType implements Serializable, DataType {
    private static final long serialVersionUID = 9086746808191182001L;

    private String id;
    private String name;
    private String snapshotid;
    private List<DataProperty> propertyList;
    private boolean loaded;
    /**
     * Starts as true, so dispose releases a new instance's properties unless a caller clears the
     * flag first.
     */
    private boolean canDispose = true;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSnapshotid() {
        return snapshotid;
    }

    public void setSnapshotid(String snapshotid) {
        this.snapshotid = snapshotid;
    }

    public List<DataProperty> getPropertyList() {
        return propertyList;
    }

    public void setPropertyList(List<DataProperty> propertyList) {
        this.propertyList = propertyList;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isCanDispose() {
        return canDispose;
    }

    public void setCanDispose(boolean canDispose) {
        this.canDispose = canDispose;
    }

    /**
     * Disposes each property in list order, then clears and drops the list; loaded is left
     * unchanged. A null list or a false canDispose makes this a no-op, so a second call does
     * nothing.
     */
    public void dispose() {
        if (this.propertyList != null && this.canDispose) {
            for (int j = 0; j < this.propertyList.size(); ++j) {
                this.propertyList.get(j).dispose();
            }
            this.propertyList.clear();
            this.propertyList = null;
        }
    }
}
