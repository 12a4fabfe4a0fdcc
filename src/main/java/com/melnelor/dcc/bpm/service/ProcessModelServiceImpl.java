/*
 * Fetches process-model data from the BPM server over REST, deep-loads snapshots and their whole
 * dependency graphs, and keeps the loaded BPMSnapshot objects in a "ProcessSnapshot" cache taken
 * lazily from the Spring bean "cacheManager". getCompleteDataType ties this together: it gets the
 * root snapshot, loads and caches any missing dependencies through loadDepends, then searches the
 * root and its dependencies for a data type by name. Every cache helper treats a missing cache
 * manager or cache as "no cache", so lookups still work against freshly loaded maps.
 * importProcessDocument stores a process and its subprocesses through ProcessService, reusing
 * documents already saved.
 */
package com.melnelor.dcc.bpm.service;

import com.melnelor.bdf.base.cache.ICache;
import com.melnelor.bdf.base.cache.ICacheManager;
import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.spring.SpringContextUtil;
import com.melnelor.dcc.bpm.adapter.BPMDataProperty;
import com.melnelor.dcc.bpm.adapter.BPMDataType;
import com.melnelor.dcc.bpm.adapter.BPMProcessItem;
import com.melnelor.dcc.bpm.adapter.BPMProcessTemplate;
import com.melnelor.dcc.bpm.adapter.BPMSnapshot;
import com.melnelor.dcc.bpm.adapter.DataProperty;
import com.melnelor.dcc.bpm.adapter.DataType;
import com.melnelor.dcc.bpm.adapter.Snapshot;
import com.melnelor.dcc.bpm.helper.RestApiUserCheck;
import com.melnelor.dcc.process.entity.model.ProcessDocument;
import com.melnelor.dcc.process.entity.model.ProcessDocumentEntity;
import com.melnelor.dcc.process.service.ProcessService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ProcessModelServiceImpl extends ProcessAdminServiceImpl implements ProcessModelService{

	/**
	 * Looked up lazily by getCache or putSnapshotToCache; it stays null when the bean lookup
	 * fails, so each later call tries again.
	 */
	private ICacheManager cacheManager;
	/**
	 * Optional injection; only importProcessDocument uses it.
	 */
	@Autowired(required = false)
	private ProcessService processService;	
	
	public ProcessModelServiceImpl(){
		super();
	}
	
	public ProcessModelServiceImpl(String server){
		super();
		// server is a field inherited from ProcessAdminServiceImpl.
		this.server = server;
	}
	
	/**
	 * Returns null when the "cacheManager" bean cannot be obtained, logging a warning if the
	 * lookup throws; otherwise returns whatever the manager holds under "ProcessSnapshot".
	 */
	private ICache getCache(){
		if(cacheManager == null){
			try{
				cacheManager =(ICacheManager) SpringContextUtil.getBean("cacheManager");
				if(cacheManager == null)
					return null;
			}catch(Exception e){
				Loggers.warn(this, "the cacheManager not found!");
				return null;
			}
		}
		ICache cache = cacheManager.getCache("ProcessSnapshot");
		return cache;
	}
	
	public ProcessService getProcessService() {
		return processService;
	}

	public void setProcessService(ProcessService processService) {
		this.processService = processService;
	}
	
	/**
	 * Null without a cache; otherwise the entry stored under snapshotId, cast to BPMSnapshot.
	 */
	private BPMSnapshot getSnapshotFromCache(String snapshotId){
		ICache cache = getCache();
		if(cache == null)
			return null; 
		return (BPMSnapshot) cache.get(snapshotId);
	}
	
	private boolean hasCache(){
		ICache cache = getCache();
		return cache != null;
	}

	private boolean cacheContainsKey(String snapshotId){
		ICache cache = getCache();
		if(cache == null)
			return false;
		return cache.containsKey(snapshotId);
	}
	
	/**
	 * Repeats getCache's lookup inline and silently does nothing without a cache; entries are
	 * copied one by one into a Map<Object, Object>, the type passed to putAll.
	 */
	private void putSnapshotToCache(Map<String, BPMSnapshot> map){
		if(cacheManager == null){
			try{
				cacheManager =(ICacheManager) SpringContextUtil.getBean("cacheManager");
				if(cacheManager == null)
					return;
			}catch(Exception e){
				Loggers.warn(this, "the cacheManager not found!");
				return;
			}
		};
		ICache cache = cacheManager.getCache("ProcessSnapshot");
		if(cache == null)
			return;
		Map<Object, Object> objMap = new HashMap<Object, Object>();
		for(String key : map.keySet()){
			objMap.put(key, map.get(key));
		}
		cache.putAll(objMap);
	}
	

	/**
	 * Pattern shared by the four REST getters: GET with the inherited user and pwd, parse the body
	 * as JSON, and return it only when its "status" string is "200". Any other status, or any
	 * exception from the call, parsing or a missing "status" key, is logged and yields null.
	 */
	public JSONObject getProcessApplicationsDetail(){
		String url = resturl + "/processApps";
		try {
			RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url, "GET", user, pwd);
			String message = restApiUserCheck.getResponseContent();
			JSONObject jo = new JSONObject(message);
			if(jo.getString("status").equals("200"))
				return jo;
			Loggers.error(this, "获取流程应用信息失败！");
			Loggers.error(this, message);
			return null;
		} catch (Exception e) {
			Loggers.error(this, "获取流程应用信息失败！");
			Loggers.error(this, e);
			return null;
		}
	}	

	public JSONObject getSnapshotDetail(String snapshotid){
		// snapshotid is appended to the query string as given, without encoding.
		String url = resturl + "/assets?snapshotId=" + snapshotid;
		try {
			RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url, "GET", user, pwd);
			String message = restApiUserCheck.getResponseContent();
			JSONObject jo = new JSONObject(message);
			if(jo.getString("status").equals("200"))
				return jo;
			Loggers.error(this, "获取快照详细信息失败！ snapshotid: " + snapshotid);
			Loggers.error(this, message);
			return null;
		} catch (Exception e) {
			Loggers.error(this, "获取快照详细信息失败！ snapshotid: " + snapshotid);
			Loggers.error(this, e);
			return null;
		}
	}	

	public JSONObject getSnapshotDetailByBranchId(String branchId){
		String url = resturl + "/assets?branchId=" + branchId;
		try {
			RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url, "GET", user, pwd);
			String message = restApiUserCheck.getResponseContent();
			JSONObject jo = new JSONObject(message);
			if(jo.getString("status").equals("200"))
				return jo;
			Loggers.error(this, "获取快照详细信息失败！ branchId: " + branchId);
			Loggers.error(this, message);
			return null;
		} catch (Exception e) {
			Loggers.error(this, "获取快照详细信息失败！ branchId: " + branchId);
			Loggers.error(this, e);
			return null;
		}
	}	

	public JSONObject getDataTypeDetail(DataType dataType){
		// Example: data type id "T1" in snapshot "S1" gives resturl +
		// "/businessobject/T1?snapshotId=S1".
		String url = resturl + "/businessobject/" + dataType.getId() + "?snapshotId=" + dataType.getSnapshotid();
		try {
			RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url, "GET", user, pwd);
			String message = restApiUserCheck.getResponseContent();
			JSONObject jo = new JSONObject(message);
			if(jo.getString("status").equals("200"))
				return jo;
			Loggers.error(this, "获取类型详细信息失败！ [snapshotid: " + dataType.getSnapshotid() + "] [datatypeid: " + dataType.getId() + "]");
			Loggers.error(this, message);
			return null;
		} catch (Exception e) {
			Loggers.error(this, "获取类型详细信息失败！ [snapshotid: " + dataType.getSnapshotid() + "] [datatypeid: " + dataType.getId() + "]");
			Loggers.error(this, e);
			return null;
		}
	}	

	/**
	 * On a cache miss, the dependency tree is loaded once, put into the cache if there is one, and
	 * searched through the map that was just built and the dependencies already cached. On a hit,
	 * dependencies are read from the cache instead. Returns null when a miss finds a snapshot
	 * without a dependency list.
	 */
	public DataType getCompleteDataType(String snapshotId, String dataTypeName) throws Exception {
		// getSnapshot reads the cache itself and loads from the server on a miss, so this is never
		// null unless the loader throws.
		Snapshot snapshot = getSnapshot(snapshotId);
		// The cached branch is taken only when a cache exists and already holds snapshotId;
		// dependencies are then assumed to be cached too.
		if(!hasCache() || !cacheContainsKey(snapshotId)){
			if(snapshot.getDependSnapshotIdList() != null){
				Map<String,BPMSnapshot> newSnapshotMapping = loadDepends(snapshot.getDependSnapshotIdList());
				if(hasCache())
					putSnapshotToCache(newSnapshotMapping);
				// The fresh map is passed along, so dependencies resolve even when there is no
				// cache to store them in.
				return getDataType(snapshot, dataTypeName, newSnapshotMapping);				
			}
		}else
			return getDataType(snapshot, dataTypeName);	
		return null;
	}
	
	/**
	 * Cache-only search, depth first: the snapshot's own types, then each dependency in list
	 * order, with the first name match winning.
	 */
	private DataType getDataType(Snapshot snapshot, String datatypeName){
		for (DataType datatype : snapshot.getDataTypeList()) {
			if(datatype.getName().equals(datatypeName))
				return datatype;
		}
		if(snapshot.getDependSnapshotIdList() == null) 
			return null;
		for(String dependSnapshotId : snapshot.getDependSnapshotIdList()){
			Snapshot dependSnapshot = getSnapshotFromCache(dependSnapshotId);
			DataType datatype = getDataType(dependSnapshot, datatypeName);
			if(datatype != null)
				return datatype;
		}
		return null;
	}

	/**
	 * Dependencies missing from depends are taken from the cache, where loadDepends left them, and
	 * skipped when neither holds them. The recursion has no visited set and relies on the
	 * dependency graph being acyclic.
	 */
	private DataType getDataType(Snapshot snapshot, String datatypeName, Map<String,BPMSnapshot> depends){
		for (DataType datatype : snapshot.getDataTypeList()) {
			if(datatype.getName().equals(datatypeName))
				return datatype;
		}
		if(snapshot.getDependSnapshotIdList() == null || depends == null) 
			return null;
		for(String dependSnapshotId : snapshot.getDependSnapshotIdList()){
			// Example: dependencies [A, B] with A in depends and B only in the cache: A is
			// searched first from the map, then B from the cache, and the same map is passed down
			// each time.
			if(depends.containsKey(dependSnapshotId) || cacheContainsKey(dependSnapshotId)){
				Snapshot dependSnapshot = depends.containsKey(dependSnapshotId) ? depends.get(dependSnapshotId) : getSnapshotFromCache(dependSnapshotId);
				DataType datatype = getDataType(dependSnapshot, datatypeName, depends);
				if(datatype != null)
					return datatype;
			}
		}
		return null;
	}

	@Override
	public BPMSnapshot getLoadedSnapshot(String snapshotId){
		BPMSnapshot snapshot = getSnapshotFromCache(snapshotId);
		return snapshot;
	}
	
	/**
	 * On a miss a new BPMSnapshot is deep-loaded and given its dependency ids but is not put into
	 * the cache here; the elapsed milliseconds go to standard output.
	 */
	public Snapshot getSnapshot(String snapshotId) throws Exception{
		Date start = new Date();
		BPMSnapshot snapshot = getSnapshotFromCache(snapshotId);
		if(snapshot == null){
			snapshot = new BPMSnapshot();
			snapshot.setId(snapshotId);
			SnapshotLoader loader = new SnapshotLoader(snapshot, this);
			loader.loadDetailDeep();
			// The dependency ids are read from the loader before dispose is called.
			snapshot.setDependSnapshotIdList(loader.getDependentSnapshotId());
			loader.dispose();
			Date end = new Date();
			System.out.println(end.getTime() - start.getTime());
			return snapshot;
		}else
			return snapshot;
	}
		
	/**
	 * Loads, in breadth-first order, every snapshot reachable from snapshotIdList that the cache
	 * does not already hold, then links property types across them; a null list yields an empty
	 * map.
	 */
	private Map<String,BPMSnapshot> loadDepends(List<String> snapshotIdList) throws Exception{
		Map<String,BPMSnapshot> loadingSnapshotMap = new HashMap<String,BPMSnapshot>();
		if(snapshotIdList == null)
			return loadingSnapshotMap;
		List<String> dependentSnapshotIdList = new ArrayList<String>();
		for(String snapshotId : snapshotIdList){
			// Cached snapshots are neither reloaded nor expanded. A duplicate id in snapshotIdList
			// is loaded again and replaces the earlier entry.
			if(cacheContainsKey(snapshotId))
				continue;
			BPMSnapshot snapshot = new BPMSnapshot();
			snapshot.setId(snapshotId);
			SnapshotLoader loader = new SnapshotLoader(snapshot, this);
			loader.loadDetailDeep();
			loadingSnapshotMap.put(snapshotId, snapshot);
			dependentSnapshotIdList.addAll(loader.getDependentSnapshotId());
			snapshot.setDependSnapshotIdList(loader.getDependentSnapshotId());
			loader.dispose();
		}
		// FIFO worklist: the head id is removed only after its own dependencies are appended, and
		// the membership check loads each id at most once. Example: A depends on B and C, and B on
		// C; the list [B, C] loads B and appends C, giving [C, C], then loads C, and the second C
		// is skipped.
		while(dependentSnapshotIdList.size() > 0){
			String snapshotId = dependentSnapshotIdList.get(0);
			if(cacheContainsKey(snapshotId) || loadingSnapshotMap.containsKey(snapshotId)){
				dependentSnapshotIdList.remove(0);
				continue;
			}
			BPMSnapshot snapshot = new BPMSnapshot();
			snapshot.setId(snapshotId);
			SnapshotLoader loader = new SnapshotLoader(snapshot, this);
			loader.loadDetailDeep();
			loadingSnapshotMap.put(snapshotId, snapshot);
			dependentSnapshotIdList.addAll(loader.getDependentSnapshotId());
			snapshot.setDependSnapshotIdList(loader.getDependentSnapshotId());
			loader.dispose();
			dependentSnapshotIdList.remove(0);
		}
		// Runs only after every snapshot is loaded, so a property whose type lives in another
		// snapshot can be resolved from this map first and from the cache second. Each data type
		// is then marked not disposable and each snapshot marked loaded.
		for(BPMSnapshot snapshot : loadingSnapshotMap.values()){
			for(DataType idatatype : snapshot.getDataTypeList()){
				BPMDataType datatype = ((BPMDataType)idatatype);
				for(DataProperty idataProperty : datatype.getPropertyList()){
					BPMDataProperty dataProperty = (BPMDataProperty)idataProperty;
					if(dataProperty.isLoaded())
						continue;
					Snapshot typeSnapshot = loadingSnapshotMap.get(dataProperty.getTypeSnapshotid());
					if(typeSnapshot == null)
						typeSnapshot = getSnapshotFromCache(dataProperty.getTypeSnapshotid());
					dataProperty.setType(typeSnapshot.getDataType(dataProperty.getTypeid()));
				}
				datatype.setCanDispose(false);
			}
			snapshot.setLoaded(true);
		}
		return loadingSnapshotMap;
	}
	
	@Transactional
	public ProcessDocument importProcessDocument(String processId, String snapshotId) {
		BPMProcessItem processItem = new BPMProcessItem();
		processItem.setProcessId(processId);
		processItem.setSnapshotId(snapshotId);
		return importProcessDocument(processItem, null);
	}
	
	private ProcessDocument importProcessDocument(BPMProcessItem processItem, BPMSnapshot snapshot) {
		// An existing document is returned unchanged, which also stops a subprocess shared by
		// several parents from being imported twice.
		ProcessDocument processDocument = processService.getProcessDocument(processItem.getProcessId() , processItem.getSnapshotId());
		if(processDocument != null)
			return processDocument;
		// A subprocess in the same snapshot reuses the parent's snapshot; otherwise the assets are
		// fetched and built through the inherited helpers.
		if(snapshot == null || !snapshot.getId().equals(processItem.getSnapshotId())){
			String assets = this.getSnapshotAssets(processItem.getSnapshotId()); 
			snapshot = this.buildSnapshot(assets);
		}
		BPMProcessTemplate processTemplate = this.getProcessTemplate(processItem.getProcessId(), processItem.getSnapshotId());
		processTemplate.setBranchId(snapshot.getBranchId());
		processTemplate.setProcessAppId(snapshot.getProcessApplicationId());
		processDocument = new ProcessDocumentEntity();
		processDocument.setBranchId(processTemplate.getBranchId());
		processDocument.setProcessAppId(processTemplate.getProcessAppId());
		processDocument.setSnapshotId(processTemplate.getSnapshotId());
		processDocument.setProcessId(processTemplate.getProcessId());
		// Subprocesses are imported, recursively, before the parent is saved, each receiving the
		// current snapshot; their returned documents are not used here.
		for(BPMProcessItem item : processTemplate.getItems()){
			if(item.isSubProcess())
				this.importProcessDocument(item, snapshot);
		}
		// The content is saved with the id returned from the first save, and its result replaces
		// the document that is returned.
		processDocument = processService.saveProcessDocument(processDocument);
		processDocument = processService.saveProcessDocumentContent(processDocument.getId(), processTemplate.getOriginalString());
		return processDocument;
	}
}
