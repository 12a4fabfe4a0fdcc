/*
 * Serializable bean for one snapshot: its ids, branch, active and loaded flags, its data types and
 * the ids of the snapshots it depends on. Callers fill it through setters, and getDataType
 * searches the stored type list by id.
 */
package com.melnelor.dcc.bpm.adapter;

import java.io.Serializable;
import java.util.List;

/**
 * A snapshot with its data types and the ids of the snapshots its types refer to.
 */
public class BPMSnapshot implements Serializable, Snapshot {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String processApplicationId;
    private String branchId;
    private boolean active;
    /**
     * Changed only through setLoaded; nothing in this class derives it from the data type list.
     */
    private boolean loaded;
    private List<DataType> dataTypeList;
    /**
     * Stored as given by setDependSnapshotIdList, which is not part of the Snapshot interface, so
     * code holding only a Snapshot can read this list but not replace it.
     */
    private List<String> dependSnapshotIdList;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getProcessApplicationId() {
        return processApplicationId;
    }

    @Override
    public void setProcessApplicationId(String processApplicationId) {
        this.processApplicationId = processApplicationId;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public List<DataType> getDataTypeList() {
        return dataTypeList;
    }

    @Override
    public void setDataTypeList(List<DataType> dataTypeList) {
        this.dataTypeList = dataTypeList;
    }

    @Override
    public List<String> getDependSnapshotIdList() {
        return dependSnapshotIdList;
    }

    public void setDependSnapshotIdList(List<String> dependSnapshotIdList) {
        this.dependSnapshotIdList = dependSnapshotIdList;
    }

    /**
     * Linear search that returns the first type whose id equals typeId, or null when the list is
     * null, empty or has no match. A null typeId also gives null, because equals(null) is false
     * for every id.
     */
    @Override
    public DataType getDataType(String typeId) {
        if (dataTypeList != null) {
            for (DataType dataType : dataTypeList) {
                if (dataType.getId().equals(typeId)) {
                    return dataType;
                }
            }
        }
        return null;
    }
}
