/*
 * Fills the snapshot cache from the BPM server. loadAll takes every active installed snapshot of
 * every process application, loadModified only the active ones not yet cached, and loadNew a
 * single snapshot id. All three hand a map of root snapshots to loadSnapshots, which deep-loads
 * them, follows their dependencies breadth first, links property types and then stores everything
 * in the cache. Loading needs setCache to have been called and processModelService to be a
 * ProcessModelServiceImpl; otherwise each entry point logs an error and returns.
 */
package com.melnelor.dcc.bpm.service;

import com.melnelor.bdf.base.cache.CacheLoader;
import com.melnelor.bdf.base.cache.ICache;
import com.melnelor.bdf.base.cache.ICacheListener;
import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.dcc.bpm.adapter.BPMDataProperty;
import com.melnelor.dcc.bpm.adapter.BPMDataType;
import com.melnelor.dcc.bpm.adapter.BPMProcessApplication;
import com.melnelor.dcc.bpm.adapter.BPMSnapshot;
import com.melnelor.dcc.bpm.adapter.DataProperty;
import com.melnelor.dcc.bpm.adapter.DataType;
import com.melnelor.dcc.bpm.adapter.Snapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class SnapshotCacheLoader extends CacheLoader implements ICacheListener{

	@Autowired
	private ProcessModelService processModelService;
	private ProcessModelServiceImpl pmService;
	/**
	 * Read directly by loadModified and loadSnapshots, so it must be set before any load.
	 */
	private ICache cache;
	/**
	 * Only stored and returned by its accessors in this class.
	 */
	private boolean updateBeforeGet = false;
	
	public ICache getCache() {
		return cache;
	}

	public void setCache(ICache cache) {
		this.cache = cache;
	}	
	
	public boolean isUpdateBeforeGet() {
		return updateBeforeGet;
	}

	public void setUpdateBeforeGet(boolean updateBeforeGet) {
		this.updateBeforeGet = updateBeforeGet;
	}

	/**
	 * Listener hook with no behaviour.
	 */
	public void onBeforeGet(ICache cache, Object key) {
	}

	public void loadNew(Object key) {
		if (!hasPmService())
			return;
		Map<String, BPMSnapshot> allSnapshotMap = new HashMap<String, BPMSnapshot>();
		BPMSnapshot newSnapshot = new BPMSnapshot();
		// The key must be a String snapshot id; a load failure is logged and swallowed.
		newSnapshot.setId((String)key);
		allSnapshotMap.put(newSnapshot.getId(), newSnapshot);
		try {
			loadSnapshots(allSnapshotMap);
		} catch (Exception e) {
			Loggers.error(this, "loadNew SnapshotEntity failure! snapshotid: " + key);
			Loggers.error(this, e);
		}
	}

	public void loadAll() {
		if (!hasPmService())
			return;
		try {
			// Returns an empty or partial list when the server call or parsing fails, in which
			// case fewer snapshots, possibly none, are loaded and cached.
			List<BPMProcessApplication> list = getProcessApplication();
			Map<String, BPMSnapshot> allSnapshotMap = new HashMap<String, BPMSnapshot>();
			for (BPMProcessApplication processApp : list) {
				for (BPMSnapshot snapshot : processApp.getSnapshotList()) {
					if (snapshot.isActive())
						allSnapshotMap.put(snapshot.getId(), snapshot);
				}
				// Each application is disposed once its active snapshots have been copied into the
				// map.
				processApp.dispose();
			}
			loadSnapshots(allSnapshotMap);
		} catch (Exception e) {
			Loggers.error(this, "load the snapshot cache failure!");
			Loggers.error(this, e);
		}
	}

	public void loadModified() {
		if (!hasPmService())
			return;
		try {
			List<BPMProcessApplication> list = getProcessApplication();
			Map<String, BPMSnapshot> allSnapshotMap = new HashMap<String, BPMSnapshot>();
			for (BPMProcessApplication processApp : list) {
				for (BPMSnapshot snapshot : processApp.getSnapshotList()) {
					if (snapshot.isActive()) {
						// Only snapshots absent from the cache are queued, so cached entries are
						// never refreshed here.
						if(!cache.containsKey(snapshot.getId()))
							allSnapshotMap.put(snapshot.getId(), snapshot);
					}
				}
				processApp.dispose();
			}
			loadSnapshots(allSnapshotMap);
		} catch (Exception e) {
			Loggers.error(this, "load the snapshot cache failure!");
			Loggers.error(this, e);
		}
	}
	
	/**
	 * Caches the downcast on success; on failure nothing is cached, so every later call logs and
	 * returns false again.
	 */
	private boolean hasPmService(){
		if(pmService != null)
			return true;
		if (processModelService == null) {
			Loggers.error(this, "the processModelService is null");
			return false;
		} else if (!(processModelService instanceof ProcessModelServiceImpl)) {
			Loggers.error(this, "the typeof processModelService is not required");
			return false;
		}else{
			pmService = (ProcessModelServiceImpl) processModelService;
			return true;
		}
	}

	/**
	 * Reads data.processAppsList and each application's installedSnapshots. Any exception,
	 * including a null response from getProcessApplicationsDetail, is logged and the applications
	 * parsed so far are returned.
	 */
	private List<BPMProcessApplication> getProcessApplication(){
		List<BPMProcessApplication> list = new ArrayList<BPMProcessApplication>();
		try{
			JSONObject jo = pmService.getProcessApplicationsDetail();
			JSONArray jsonProcessAppArray = jo.getJSONObject("data").getJSONArray("processAppsList");
			for (int i = 0; i < jsonProcessAppArray.length(); i++) {
				JSONObject jsonProcessApp = jsonProcessAppArray.getJSONObject(i);
				BPMProcessApplication processApplication = new BPMProcessApplication();
				processApplication.setId(jsonProcessApp.getString("ID"));
				processApplication.setName(jsonProcessApp.getString("name"));
				processApplication.setShortname(jsonProcessApp.getString("shortName"));
				// The application is added before its snapshots are parsed, so a failure partway
				// leaves it in the returned list.
				list.add(processApplication);
				List<BPMSnapshot> snapshotList = new ArrayList<BPMSnapshot>();
				JSONArray jsonSnapshotArray = jsonProcessApp.getJSONArray("installedSnapshots");
				for (int j = 0; j < jsonSnapshotArray.length(); j++) {
					JSONObject jsonSnapshot = jsonSnapshotArray.getJSONObject(j);
					BPMSnapshot snapshot = new BPMSnapshot();
					snapshot.setId(jsonSnapshot.getString("ID"));
					snapshot.setName(jsonSnapshot.getString("name"));
					snapshot.setActive(jsonSnapshot.getBoolean("active"));
					snapshot.setBranchId(jsonSnapshot.getString("branchID"));
					snapshotList.add(snapshot);
				}
				processApplication.setSnapshotList(snapshotList);
			}
		}catch(Exception e){
			Loggers.error(this, e);
		}
		return list;
	}
	
	/**
	 * Root snapshots are always loaded, even when already cached; only dependencies are checked
	 * against the cache.
	 */
	private void loadSnapshots(Map<String, BPMSnapshot> allSnapshotMap) throws Exception{
		Map<String,BPMSnapshot> loadingSnapshotMap = new HashMap<String,BPMSnapshot>();
		List<String> dependentSnapshotIdList = new ArrayList<String>();
		List<String> branchIdList = new ArrayList<String>();
		for(String snapshotId : allSnapshotMap.keySet()){
			if(loadingSnapshotMap.containsKey(snapshotId))
				continue;
			BPMSnapshot snapshot = allSnapshotMap.get(snapshotId);
			SnapshotLoader loader = new SnapshotLoader(snapshot, pmService);
			loader.loadDetailDeep();
			loadingSnapshotMap.put(snapshotId, snapshot);
			dependentSnapshotIdList.addAll(loader.getDependentSnapshotId());
			snapshot.setDependSnapshotIdList(loader.getDependentSnapshotId());
			loader.dispose();
			if(snapshot.getBranchId() != null && !branchIdList.contains(snapshot.getBranchId()))
				branchIdList.add(snapshot.getBranchId());
			Loggers.info(this, "加载流程快照：" + snapshot.getProcessApplicationId() + ";" + snapshot.getId() + ";" + snapshot.getName());
		}
		// Same FIFO worklist as ProcessModelServiceImpl.loadDepends: each dependency id is loaded
		// once, and ids already cached or loaded are dropped.
		while(dependentSnapshotIdList.size() > 0){
			String snapshotId = dependentSnapshotIdList.get(0);
			if(cache.containsKey(snapshotId) || loadingSnapshotMap.containsKey(snapshotId)){
				dependentSnapshotIdList.remove(0);
				continue;
			}
			BPMSnapshot snapshot = null;
			SnapshotLoader loader = null;
			if(allSnapshotMap.containsKey(snapshotId)){
				snapshot = allSnapshotMap.get(snapshotId);
			}else{
				snapshot = new BPMSnapshot();
				snapshot.setId(snapshotId);
			}
			loader = new SnapshotLoader(snapshot, pmService);
			loader.loadDetailDeep();
			loadingSnapshotMap.put(snapshotId, snapshot);
			dependentSnapshotIdList.addAll(loader.getDependentSnapshotId());
			snapshot.setDependSnapshotIdList(loader.getDependentSnapshotId());
			loader.dispose();
			dependentSnapshotIdList.remove(0);
		}
		// Runs after every snapshot is loaded so that cross-snapshot property types can be
		// resolved, first from this batch and then from the cache.
		for(BPMSnapshot snapshot : loadingSnapshotMap.values()){
			for(DataType idatatype : snapshot.getDataTypeList()){
				BPMDataType datatype = ((BPMDataType)idatatype);
				for(DataProperty idataProperty : datatype.getPropertyList()){
					BPMDataProperty dataProperty = (BPMDataProperty)idataProperty;
					if(dataProperty.isLoaded())
						continue;
					Snapshot typeSnapshot = loadingSnapshotMap.get(dataProperty.getTypeSnapshotid());
					if(typeSnapshot == null)
						typeSnapshot = (Snapshot) cache.get(dataProperty.getTypeSnapshotid());
					dataProperty.setType(typeSnapshot.getDataType(dataProperty.getTypeid()));
				}
				datatype.setCanDispose(false);
			}
			snapshot.setLoaded(true);
		}
		Map<Object, Object> objMap = new HashMap<Object, Object>();
		for(String key : loadingSnapshotMap.keySet()){
			objMap.put(key, loadingSnapshotMap.get(key));
		}
		// The batch is published with a single putAll after linking, and the local map is then
		// cleared.
		cache.putAll(objMap);
		loadingSnapshotMap.clear();
	}
	
}
