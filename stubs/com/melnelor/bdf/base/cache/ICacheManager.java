// Stand-in for the platform framework's cache manager (outside this module).
package com.melnelor.bdf.base.cache;

public interface ICacheManager {

	ICache getCache(String name);
}
