package utils.progtools;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps track of registered instances without keeping them from being collected. A registered
 * instance counts as alive.
 */
public class InstanceCounter {

	private static Map instances = new WeakHashMap();

	public static void registerInstance(Object o) {
		synchronized (instances) {
			instances.put(o, Boolean.TRUE);
		}
	}

	public static boolean isInstanceAlive(Object o) {
		synchronized (instances) {
			return instances.containsKey(o);
		}
	}
}
