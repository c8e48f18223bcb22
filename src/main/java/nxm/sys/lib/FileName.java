package nxm.sys.lib;

/**
 *  A file name, parsed into its path and extension.
 */
public class FileName {

	String name;
	String ext;

	public FileName(String name){
		this.name = name;
		int i = name.lastIndexOf('.');
		// A dot counts only after the last '/', so "dir.v2/file" has no extension.
		ext = (i > name.lastIndexOf('/')) ? name.substring(i+1).toLowerCase() : "";
	}
}
