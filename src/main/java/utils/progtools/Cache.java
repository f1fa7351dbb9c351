package utils.progtools;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named map that holds at most [size] entries; when full, the oldest entry added is dropped first.
 */
public class Cache {

	private final String name;
	private final int size;
	private final LinkedHashMap map;
	private boolean told = false;

	public Cache(String name, int size) {
		this.name = name;
		this.size = size;
		this.map = new LinkedHashMap() {
			protected boolean removeEldestEntry(Map.Entry eldest) {
				return size() > Cache.this.size;
			}
		};
	}

	public synchronized boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public synchronized void addToCache(Object key, Object value) {
		map.put(key, value);
		if (!told && map.size() >= size) {
			told = true;
			System.out.println("[Cache] " + name + " is full at " + size + " entries, dropping the oldest from now on");
		}
	}
}
