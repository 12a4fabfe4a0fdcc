package com.melnelor.dcc.bpm.adapter;

/**
 * A business data type of a snapshot.
 */
public interface DataType {
    /**
     * Snapshot.getDataType matches this id exactly.
     */
    String getId();

    String getName();

    String getSnapshotid();
}
