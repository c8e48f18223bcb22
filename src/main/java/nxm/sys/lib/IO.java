package nxm.sys.lib;

/**
 *  File names of a Midas context: an aux is a folder named by result AUX.&lt;AUX&gt;.
 */
public class IO {

	private Midas M;

	public IO(Midas midas){
		M = midas;
	}

	/** @return the path of aux with a trailing '/', "" for "*" */
	public String getAuxPath(String aux){
		if (aux.equals("*")) return "";
		String path = M.results.getString("AUX."+aux);
		if (path == null) M.error("Aux "+aux+" is not defined");
		return path.endsWith("/") ? path : path+"/";
	}

	/** @return the file name.ext in aux, in lower case */
	public String name(String aux, String name, String ext, String option){
		return getAuxPath(aux)+(name+"."+ext).toLowerCase();
	}
}
