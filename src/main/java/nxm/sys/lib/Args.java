package nxm.sys.lib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  The arguments of a command: its name and switches such as /ID=NAME, kept by key
 *  (case-insensitive). A switch given with no value holds "".
 */
public class Args {

	public Command cmd;
	public String name;
	public String option;
	public char support;

	/**
	 * Keeps switches in the order first put, which toString follows. Keys are stored in upper case
	 * so lookups ignore case.
	 */
	private LinkedHashMap<String,String> switches = new LinkedHashMap<String,String>();
	/**
	 * Set by the last find(); null when that key was absent.
	 */
	private String raw;

	public Args(String name){
		this.name = name;
	}

	public void put(String key, String value){
		// Putting the same key again, in any case, replaces its value but keeps its first
		// position.
		switches.put(key.toUpperCase(), value);
	}

	public void remove(String key){
		switches.remove(key.toUpperCase());
	}

	/** @return the value in upper case, "" when absent */
	public String getU(String key){
		return getU(key, "");
	}

	public String getU(String key, String def){
		String value = switches.get(key.toUpperCase());
		return (value == null) ? def : value.toUpperCase();
	}

	public double getD(String key, double def){
		String value = switches.get(key.toUpperCase());
		// A value that is not a number throws NumberFormatException, and so does a bare switch,
		// whose value is "".
		return (value == null) ? def : Double.parseDouble(value);
	}

	/** @return true for a bare switch or TRUE/ON/YES/1, false for FALSE/OFF/NO/0, else def */
	public boolean getState(String key, boolean def){
		// With default null, a null result can only mean the key is absent.
		String value = getU(key, null);
		if (value == null) return def;
		if (value.equals("") || value.equals("TRUE") || value.equals("ON") || value.equals("YES") || value.equals("1")) return true;
		if (value.equals("FALSE") || value.equals("OFF") || value.equals("NO") || value.equals("0")) return false;
		return def;
	}

	/** @return true if key is present; its raw value is then given by getRaw() */
	public boolean find(String key){
		// An absent key sets raw to null, so getRaw() never shows the value of an earlier find.
		raw = switches.get(key.toUpperCase());
		return switches.containsKey(key.toUpperCase());
	}

	public String getRaw(){
		return raw;
	}

	/** @return the position of the value of key in list plus offset (see Parser.find), def when absent */
	public int getSelectionIndex(String key, String list, int def, int offset){
		String value = switches.get(key.toUpperCase());
		// For example, list "OFF,ON,AUTO", value "on" and offset -1 give 1.
		return (value == null) ? def : Parser.find(list, value, def, offset);
	}

	public String toString(){
		StringBuilder sb = new StringBuilder(name);
		for (Map.Entry<String,String> e : switches.entrySet()){
			sb.append(e.getKey());
			// A bare switch is written without '='. Name RAMP with /ID=RAMP and /GPW gives
			// "RAMP/ID=RAMP/GPW".
			if (e.getValue().length() > 0) sb.append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
