// Stand-in for the platform framework's cache manager (outside this module): caches by name.
package com.melnelor.bdf.base.cache;

import java.util.Map;

public class MemoryCacheManager implements ICacheManager {
	private Map<String, ICache> caches;

	public void setCaches(Map<String, ICache> caches) {
		this.caches = caches;
	}

	@Override
	public ICache getCache(String name) {
		return caches.get(name);
	}
}
