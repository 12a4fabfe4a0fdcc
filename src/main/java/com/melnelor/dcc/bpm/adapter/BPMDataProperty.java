package com.melnelor.dcc.bpm.adapter;

import java.io.Serializable;

/**
 * A property of a business data type. A reference property names a business object of another
 * snapshot by typeid and typeSnapshotid; it is loaded once that type is linked. A property typed
 * in its own snapshot is not a reference.
 */
public class BPMDataProperty implements Serializable, DataProperty {
    private static final long serialVersionUID = 1L;

    private String name;
    private boolean array;
    private String typename;
    private String typeid;
    private String typeSnapshotid;
    private String snapshotid;
    private DataType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public String getTypeid() {
        return typeid;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    public String getTypeSnapshotid() {
        return typeSnapshotid;
    }

    public void setTypeSnapshotid(String typeSnapshotid) {
        this.typeSnapshotid = typeSnapshotid;
    }

    public String getSnapshotid() {
        return snapshotid;
    }

    public void setSnapshotid(String snapshotid) {
        this.snapshotid = snapshotid;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public boolean isRefType() {
        // A property is a reference only when typeid and typeSnapshotid are both set and
        // typeSnapshotid differs from snapshotid. A null snapshotid therefore still makes it a
        // reference, and a typeSnapshotid equal to snapshotid never does.
        return typeid != null && typeSnapshotid != null && !typeSnapshotid.equals(snapshotid);
    }

    public boolean isLoaded() {
        // A property that is not a reference always counts as loaded. A reference counts as loaded
        // only while type is set.
        return !isRefType() || type != null;
    }

    @Override
    public void dispose() {
        // Dropping the type makes a reference property report isLoaded false again.
        this.type = null;
    }
}
