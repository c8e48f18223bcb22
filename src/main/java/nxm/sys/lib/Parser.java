package nxm.sys.lib;

/**
 *  Parses separated lists. The static methods work on comma lists, where the first item is at
 *  position 1 plus the given offset.
 */
public class Parser {

	private String[] items;
	private int next;

	public Parser(String list, char sep){
		// The separator is quoted, so '.' or '|' split as plain characters. Trailing empty items
		// are dropped: "a,b," gives 2.
		items = (list == null || list.length() == 0) ? new String[0] : list.split("\\Q"+sep+"\\E");
	}

	public static int find(String list, String name, int def){
		return find(list, name, def, 0);
	}

	/** @return the position of name in list (case-insensitive) plus offset, or def when absent */
	public static int find(String list, String name, int def, int offset){
		String[] items = list.split(",");
		for (int i=0; i<items.length; i++){
			// find("OFF,ON", "on", 0, 0) gives 2.
			if (items[i].equalsIgnoreCase(name)) return i+1+offset;
		}
		return def;
	}

	public static String get(String list, int index){
		return get(list, index, 0);
	}

	/** @return the item at position index-offset, or null outside the list */
	public static String get(String list, int index, int offset){
		String[] items = list.split(",");
		// get("A,B,C", 2, 0) and get("A,B,C", 1, -1) both give "B".
		int i = index-offset-1;
		return (i >= 0 && i < items.length) ? items[i] : null;
	}

	public void reset(){
		next = 0;
	}

	public boolean more(){
		return (next < items.length);
	}

	public String next(){
		// Call more() first; reading past the end throws.
		return items[next++];
	}
}
