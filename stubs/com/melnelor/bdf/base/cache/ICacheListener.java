// Stand-in for the platform framework's cache listener (outside this module).
package com.melnelor.bdf.base.cache;

public interface ICacheListener {

	void onBeforeGet(ICache cache, Object key);
}
