package nxm.sys.inc;

/**
 *  An object known by an ID, such as its registry key.
 */
public interface IDable {
	/**
	 * Registry names are matched case-insensitively, so IDs that differ only in case name the same
	 * entry.
	 */
	public String getID();
}
