/*
 * Reads a snapshot's fields and data types from a JSON detail object and, in deep mode, fetches
 * each type's own detail through the process model service to build its property list. Detail can
 * be supplied beforehand through setSnapshotDetail or fetched on demand. While reading properties,
 * it collects the snapshot ids that referenced types point to, in a list kept across calls that
 * callers read after loading.
 */
package com.melnelor.dcc.bpm.service;

import com.melnelor.dcc.bpm.adapter.BPMDataProperty;
import com.melnelor.dcc.bpm.adapter.BPMDataType;
import com.melnelor.dcc.bpm.adapter.BPMSnapshot;
import com.melnelor.dcc.bpm.adapter.DataProperty;
import com.melnelor.dcc.bpm.adapter.DataType;
import com.melnelor.dcc.bpm.adapter.Snapshot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotLoader {
    private BPMSnapshot snapshot;
    private ProcessModelServiceImpl pmService;
    /**
     * Grows across every resolveDataTypeDetail call on this loader and holds each referenced
     * snapshot id once. The getter returns this same list.
     */
    private List<String> dependentSnapshotId = new ArrayList<String>();
    /**
     * Optional detail supplied before loading. When it is null, resolveDataType fetches the detail
     * from pmService instead.
     */
    private JSONObject snapshotDetail;

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(BPMSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public ProcessModelService getPmService() {
        return pmService;
    }

    public void setPmService(ProcessModelServiceImpl pmService) {
        this.pmService = pmService;
    }

    public JSONObject getSnapshotDetail() {
        return snapshotDetail;
    }

    public void setSnapshotDetail(JSONObject snapshotDetail) {
        this.snapshotDetail = snapshotDetail;
    }

    public List<String> getDependentSnapshotId() {
        return dependentSnapshotId;
    }

    public SnapshotLoader() {
    }

    public SnapshotLoader(BPMSnapshot snapshot, ProcessModelServiceImpl pmService) {
        this.snapshot = snapshot;
        this.pmService = pmService;
    }

    /**
     * Does nothing once the snapshot reports itself loaded. Both branches pass the preset detail
     * or null, so a fetch happens only when none was set.
     */
    public void loadDetailDeep() throws Exception {
        if (!snapshot.isLoaded()) {
            if (snapshotDetail != null)
                resolveDataType(snapshot, snapshotDetail, true);
            else
                resolveDataType(snapshot, null, true);
        }
    }

    /**
     * Fills only snapshot fields that are still null, so values already set win over the JSON. If
     * the detail lacks "data" or "VariableType", it returns early and leaves any existing data
     * type list untouched.
     */
    private void resolveDataType(Snapshot snapshot, JSONObject snapshotDetail, boolean deep) throws Exception {
        if (snapshotDetail == null) {
            snapshotDetail = pmService.getSnapshotDetail(snapshot.getId());
        }

        if (snapshotDetail == null || !snapshotDetail.has("data") || snapshotDetail.isNull("data")) {
            return;
        }
        JSONObject data = snapshotDetail.getJSONObject("data");
        if (snapshot.getName() == null && data.has("snapshotName") && !data.isNull("snapshotName")) {
            snapshot.setName(data.getString("snapshotName"));
        }
        if (snapshot.getId() == null && data.has("snapshotId") && !data.isNull("snapshotId")) {
            snapshot.setId(data.getString("snapshotId"));
        }

        if (snapshot instanceof BPMSnapshot) {
            BPMSnapshot bpmSnapshot = (BPMSnapshot) snapshot;
            if (bpmSnapshot.getBranchId() == null && data.has("branchId") && !data.isNull("branchId")) {
                bpmSnapshot.setBranchId(data.getString("branchId"));
            }
        }
        if (snapshot.getProcessApplicationId() == null && data.has("projectId") && !data.isNull("projectId")) {
            snapshot.setProcessApplicationId(data.getString("projectId"));
        }

        if (!data.has("VariableType") || data.isNull("VariableType"))
            return;

        List<DataType> list = new ArrayList<DataType>();
        JSONArray jsonDataTypeArray = data.getJSONArray("VariableType");
        // Each entry must carry poId and name, or getString throws JSONException and aborts the
        // whole load. The snapshot id is read after the fill-in above, so a snapshot that had no
        // id gives its types the id learned from the detail.
        for (int i = 0; i < jsonDataTypeArray.length(); i++) {
            JSONObject jsonDataType = jsonDataTypeArray.getJSONObject(i);
            BPMDataType dataType = new BPMDataType();
            dataType.setId(jsonDataType.getString("poId"));
            dataType.setName(jsonDataType.getString("name"));
            dataType.setSnapshotid(snapshot.getId());
            // Passing null detail makes each type fetch its own detail, so N types cost N extra
            // service calls.
            if (deep) {
                resolveDataTypeDetail(dataType, null);
            }
            list.add(dataType);
        }
        snapshot.setDataTypeList(list);
    }

    /**
     * With no "data" in the detail, the type keeps its old property list and loaded flag.
     */
    public void resolveDataTypeDetail(BPMDataType dataType, JSONObject datatypeDetail) throws JSONException {
        if (datatypeDetail == null) {
            datatypeDetail = pmService.getDataTypeDetail(dataType);
        }
        if (datatypeDetail == null || !datatypeDetail.has("data") || datatypeDetail.isNull("data")) return;

        JSONObject data = datatypeDetail.getJSONObject("data");
        boolean loaded = true;
        if (dataType.getName() == null && data.has("name") && !data.isNull("name")) {
            dataType.setName(data.getString("name"));
        }

        List<DataProperty> list = new ArrayList<DataProperty>();
        if (data.has("properties") && !data.isNull("properties")) {
            JSONArray jsonDataPropertyArray = data.getJSONArray("properties");
            for (int i = 0; i < jsonDataPropertyArray.length(); i++) {
                JSONObject jsonDataProperty = jsonDataPropertyArray.getJSONObject(i);
                BPMDataProperty dataProperty = new BPMDataProperty();
                dataProperty.setName(jsonDataProperty.getString("name"));
                dataProperty.setArray(jsonDataProperty.getBoolean("isArray"));
                if (jsonDataProperty.has("typeClass") && !jsonDataProperty.isNull("typeClass"))
                    dataProperty.setTypename(jsonDataProperty.getString("typeClass"));
                if (jsonDataProperty.has("typeClassRef") && !jsonDataProperty.isNull("typeClassRef"))
                    dataProperty.setTypeid(jsonDataProperty.getString("typeClassRef"));
                if (jsonDataProperty.has("typeClassSnapshotId") && !jsonDataProperty.isNull("typeClassSnapshotId"))
                    dataProperty.setTypeSnapshotid(jsonDataProperty.getString("typeClassSnapshotId"));

                dataProperty.setSnapshotid(dataType.getSnapshotid());
                // A type is marked unloaded only when one of its properties adds a new id to the
                // shared list. Example: if types A and B both reference snapshot S, A adds S and
                // gets loaded=false, while B finds S already listed and stays loaded=true.
                if (dataProperty.isRefType() && !dependentSnapshotId.contains(dataProperty.getTypeSnapshotid())) {
                    dependentSnapshotId.add(dataProperty.getTypeSnapshotid());
                    loaded = false;
                }
                list.add(dataProperty);
            }
        }
        dataType.setPropertyList(list);
        dataType.setLoaded(loaded);
    }

    /**
     * Linear scan that returns the first id match or null. It throws ClassCastException if an
     * element is not a BPMDataType.
     */
    public BPMDataType getDataType(String datatypeId) {
        for (DataType idatatype : this.snapshot.getDataTypeList()) {
            BPMDataType datatype = (BPMDataType) idatatype;
            if (datatype.getId().equals(datatypeId)) {
                return datatype;
            }
        }
        return null;
    }

    /**
     * Same scan by name. A type with a null name throws NullPointerException here.
     */
    public BPMDataType getDataTypeByName(String datatypeName) {
        for (DataType idatatype : this.snapshot.getDataTypeList()) {
            BPMDataType datatype = (BPMDataType) idatatype;
            if (datatype.getName().equals(datatypeName)) {
                return datatype;
            }
        }
        return null;
    }

    /**
     * Afterwards, the load and lookup methods would dereference null fields and
     * getDependentSnapshotId returns null, so the loader should not be reused.
     */
    public void dispose() {
        this.snapshot = null;
        this.pmService = null;
        this.dependentSnapshotId = null;
    }

}
