// Stand-in for the platform framework's cache loader (outside this module).
package com.melnelor.bdf.base.cache;

public abstract class CacheLoader {

	/** Loads the entry of a key the cache misses. */
	public abstract void loadNew(Object key);

	/** Loads every entry, when the cache starts. */
	public abstract void loadAll();

	/** Loads what changed, when the cache is refreshed. */
	public abstract void loadModified();
}
