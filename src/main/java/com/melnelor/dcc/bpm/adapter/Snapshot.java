package com.melnelor.dcc.bpm.adapter;

import java.util.List;

/**
 * A snapshot of a process application with its business data types.
 */
public interface Snapshot {
    String getId();

    void setId(String id);

    String getName();

    void setName(String name);

    String getProcessApplicationId();

    void setProcessApplicationId(String processApplicationId);

    List<DataType> getDataTypeList();

    void setDataTypeList(List<DataType> dataTypeList);

    /**
     * Ids of the other snapshots this snapshot's types refer to.
     */
    List<String> getDependSnapshotIdList();

    /**
     * Matches the id exactly. Gives null when nothing matches or no list is set.
     */
    DataType getDataType(String typeId);
}
