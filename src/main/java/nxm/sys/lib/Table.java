package nxm.sys.lib;

import java.util.LinkedHashMap;

/**
 *  An ordered table of values; keys are case-insensitive and kept in upper case.
 */
public class Table {

	private LinkedHashMap<String,Object> map = new LinkedHashMap<String,Object>();

	public synchronized void put(String key, Object value){
		// put("aux.data") and get("AUX.DATA") reach the same entry; putting a key again keeps its
		// place.
		map.put(key.toUpperCase(), value);
	}

	public synchronized Object get(String key){
		return map.get(key.toUpperCase());
	}

	public synchronized String toString(){
		return map.toString();
	}

	/** @return an iterator over a snapshot of the table */
	public synchronized Iterator iterator(){
		// A snapshot, so the table can change during iteration; values line up with keys by index.
		return new Iterator(map.keySet().toArray(new String[0]), map.values().toArray());
	}

	/**
	 *  Walks a snapshot of a table: each getNext() sets key and value to the next entry.
	 */
	public static class Iterator {
		public String key;
		public Object value;
		public int size;
		public String[] keys;
		public Object[] values;
		private int index;

		Iterator(String[] keys, Object[] values){
			this.keys = keys;
			this.values = values;
			size = keys.length;
		}

		public boolean getNext(){
			// index is never reset, so an Iterator makes one pass.
			if (index >= size) return false;
			key = keys[index];
			value = values[index++];
			return true;
		}
	}
}
