package nxm.sys.lib;

/**
 *  The results table of a Midas context.
 */
public class Results extends Table {

	/** @return the value of key as a String, or null when absent */
	public String getString(String key){
		Object value = get(key);
		// Stored objects are given by toString; a Double 0.5 gives "0.5".
		return (value == null) ? null : value.toString();
	}
}
