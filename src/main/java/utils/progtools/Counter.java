/*
 * Sums double values per key in a map. Sorting copies the map into a list of Pair entries, and
 * getSortedKeys reads only that copy, so keys added after a sort are missing until the next sort.
 * Pair also acts as the comparator and reads the outer sort_by_value flag to pick the ordering.
 */
package utils.progtools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Counter is an object which counts arbitrary objects.  Essentially it
 * is a map for fast lookups of the form <key value> pairs.
 */
public class Counter {
	
	HashMap map = new HashMap();
	ArrayList pairs = new ArrayList(); // Only gathered for sorting
	boolean sort_by_value = false;
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		// A size mismatch rebuilds the list in HashMap order, which drops any earlier sort.
		if (pairs.size() != map.size()) getPairList(); // keys added since the last sort
		ArrayList keys = this.getSortedKeys();
		for (int i=0;i<keys.size();i++){
			Object key = keys.get(i);
			sb.append("key=["+key+"] value=["+get(key)+"]\n");
		}
		return sb.toString();
	}
	
	public Double get(Object key){
		return (Double) map.get(key);
	}

	public int getInt(Object key){
		return ((Double) map.get(key)).intValue();
	}
	
	public int getInt(Object key, int def){
		try{
			return ((Double) map.get(key)).intValue();
		}catch (Exception x){
			return def;
		}
	}
	
	/**
	 * A new key starts at val, so add("a",2) twice leaves 4.0.
	 */
	public void add(Object key, double val){
		Double oldval = (Double) map.get(key);
		if (oldval == null){
			map.put(key, new Double(val));
		}else{
			map.put(key, new Double(oldval.doubleValue() + val));
		}
	}
	
	private void getPairList(){
		pairs = new ArrayList();
		Iterator it = map.keySet().iterator();
		while (it.hasNext()){
			Object key = it.next();
			Pair pair = new Pair();
			pair.key = key;
			pair.value = (Double) map.get(key);
			pairs.add(pair);
		}
	}

	public Counter sortByKey(boolean ascending){
		getPairList();
		sort_by_value = false;
		Collections.sort(pairs, new Pair());
		if (!ascending){
			Collections.reverse(pairs);
		}
		return this;
	}
	public Counter sortByValue(boolean ascending){
		getPairList();
		sort_by_value = true;
		Collections.sort(pairs, new Pair());
		// The comparator sorts values in descending order, so the ascending case is the one that
		// reverses.
		if (ascending){
			Collections.reverse(pairs);
		}
		return this;
	}
	
	public ArrayList getSortedKeys(){
		ArrayList keys = new ArrayList();
		for (int i=0;i<pairs.size();i++){
			Pair pair = (Pair) pairs.get(i);
			keys.add(pair.key);
		}
		return keys;
	}
	
	class Pair implements Comparator{
		Object key;
		Double value;
		public int compare(Object o1, Object o2){
			Pair p1 = (Pair) o1;
			Pair p2 = (Pair) o2;
			if (sort_by_value){
				double d = p2.value - p1.value; // Descending sort.
				if (d<0) return -1;
				if (d==0) return 0;
				return 1;
			}else{
				// Keys compare by string form, so 10 sorts before 9.
				return String.valueOf(p1.key).compareTo(String.valueOf(p2.key));
			}
		}
	}
}
