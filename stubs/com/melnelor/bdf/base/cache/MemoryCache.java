// Stand-in for the platform framework's cache (outside this module): an in-memory map. loadAll
// when the context has started, loadNew on a miss, onBeforeGet before each get, loadModified on
// refresh.
package com.melnelor.bdf.base.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.SmartInitializingSingleton;

public class MemoryCache implements ICache, SmartInitializingSingleton {
	private final Map<Object, Object> map = new ConcurrentHashMap<Object, Object>();
	private CacheLoader loader;

	public void setLoader(CacheLoader loader) {
		this.loader = loader;
	}

	@Override
	public void afterSingletonsInstantiated() {
		if (loader != null) {
			loader.loadAll();
		}
	}

	@Override
	public Object get(Object key) {
		if (loader instanceof ICacheListener) {
			((ICacheListener) loader).onBeforeGet(this, key);
		}
		if (!map.containsKey(key) && loader != null) {
			loader.loadNew(key);
		}
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public void putAll(Map<Object, Object> values) {
		map.putAll(values);
	}

	public void refresh() {
		if (loader != null) {
			loader.loadModified();
		}
	}
}
