// Stand-in for the platform framework's cache (outside this module).
package com.melnelor.bdf.base.cache;

import java.util.Map;

public interface ICache {

	Object get(Object key);

	boolean containsKey(Object key);

	void putAll(Map<Object, Object> map);
}
