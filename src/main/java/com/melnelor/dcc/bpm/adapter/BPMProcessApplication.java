/*
 * Holds one process application's id, name, short name and the list of its snapshots, as a plain
 * bean filled through its setters.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.List;

/**
 * A process application with its installed snapshots.
 */
public class BPMProcessApplication {
    private String id;
    private String name;
    private String shortname;
    private List<BPMSnapshot> snapshotList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortname() {
        return shortname;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    public List<BPMSnapshot> getSnapshotList() {
        return snapshotList;
    }

    public void setSnapshotList(List<BPMSnapshot> snapshotList) {
        this.snapshotList = snapshotList;
    }

    /**
     * Drops only the reference to the snapshot list; the snapshots themselves are untouched, and
     * getSnapshotList returns null afterwards, so later callers must check for null.
     */
    public void dispose() {
        this.snapshotList = null;
    }
}
