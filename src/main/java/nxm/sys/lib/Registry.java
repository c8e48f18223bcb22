package nxm.sys.lib;

import java.util.HashMap;

import nxm.sys.inc.MessageHandler;

/**
 *  The registry of a Midas context: running commands and other objects by name (case-insensitive).
 */
public class Registry {

	private HashMap<String,Object> map = new HashMap<String,Object>();
	private int count;

	public synchronized Object get(String name){
		return map.get(name.toUpperCase());
	}

	public synchronized void put(String name, Object obj){
		map.put(name.toUpperCase(), obj);
		// Wakes callers waiting in getMessageHandler.
		notifyAll();
	}

	public synchronized Object remove(String name){
		return map.remove(name.toUpperCase());
	}

	/** Stores obj under a new key NAME_n and returns that key. */
	public synchronized String putInstance(String name, Object obj){
		String key;
		do {
			// The count is shared across names, giving keys such as RAMP_1 and then PLOT_2; keys
			// already taken are skipped.
			key = name.toUpperCase()+"_"+(++count);
		} while (map.containsKey(key));
		put(key, obj);
		return key;
	}

	/**
	 *  @return the entry name if it is a MessageHandler, waiting up to seconds for it to be
	 *  registered, else null
	 */
	public synchronized MessageHandler getMessageHandler(String name, double seconds){
		long end = System.currentTimeMillis()+(long)(1000*seconds);
		Object obj;
		while ((obj = get(name)) == null){
			long wait = end-System.currentTimeMillis();
			if (wait <= 0) break;
			try {
				// wait releases the lock so put can run. Any put wakes it, so the loop waits out
				// the remaining time.
				wait(wait);
			} catch (InterruptedException e){
				break;
			}
		}
		// An entry that is not a MessageHandler gives null even though it is present.
		return (obj instanceof MessageHandler) ? (MessageHandler)obj : null;
	}
}
