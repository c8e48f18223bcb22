package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  File names and resources of a Midas context: an aux is a folder named by result AUX.&lt;AUX&gt;.
 */
public class IO {

	private Midas M;
	private HashMap<String,RamResource> rams = new HashMap<String,RamResource>();

	public IO(Midas midas){
		M = midas;
	}

	/** @return the path of aux with a trailing '/', "" for "*" */
	public String getAuxPath(String aux){
		// "*" adds no folder, so the name stays as given.
		if (aux.equals("*")) return "";
		String path = M.results.getString("AUX."+aux);
		// error throws, so path is set below.
		if (path == null) M.error("Aux "+aux+" is not defined");
		// An AUX.DATA of "data" gives "data/".
		return path.endsWith("/") ? path : path+"/";
	}

	/** @return the file name.ext in aux, in lower case */
	public String name(String aux, String name, String ext, String option){
		// Only name and ext are lower-cased, not the aux path; name("DATA", "Ramp", "TMP", ..)
		// gives "data/ramp.tmp" when AUX.DATA is "data".
		return getAuxPath(aux)+(name+"."+ext).toLowerCase();
	}

	/** @return the files in path that match name.ext, where '*' matches any text */
	public String[] listFiles(String path, String name, String ext){
		ArrayList<String> files = new ArrayList<String>();
		for (String fn : listFiles(path, name+"."+ext)){
			// Folders end in '/' and are left out.
			if (!fn.endsWith("/")) files.add(fn);
		}
		return files.toArray(new String[0]);
	}

	/**
	 *  @return the names in a local or http: folder that match filter ('*' matches any text; null
	 *  for all), folders ending in '/'
	 */
	public String[] listFiles(String path, String filter){
		ArrayList<String> names = new ArrayList<String>();
		if (path.toLowerCase().startsWith("http:")){
			// The folder's index page: each href to a file or folder right below it.
			try (InputStream in = findResource(path, -1).getInputStream()){
				Matcher m = Pattern.compile("href=['\"]([^'\"]*)['\"]", Pattern.CASE_INSENSITIVE).matcher(new String(in.readAllBytes()));
				while (m.find()){
					// Relative hrefs resolve against the folder. A link to a parent or another
					// host falls outside path and is skipped.
					String fn = URI.create(path).resolve(m.group(1)).toString();
					if (fn.startsWith(path)) fn = fn.substring(path.length());
					else continue;
					int i = fn.indexOf('/');
					// Keeps only names right below the folder (no '/', or a trailing one). An
					// empty name, such as a link to the folder itself, and duplicates are dropped.
					if (fn.length() > 0 && (i < 0 || i == fn.length()-1) && !names.contains(fn)) names.add(fn);
				}
			} catch (IOException e){
				// A failed read gives null rather than throwing, as a missing local folder does.
				return null;
			}
		}
		else {
			// An empty path means the current folder.
			File[] files = new File(path.length() > 0 ? path : ".").listFiles();
			if (files == null) return null;
			for (File f : files) names.add(f.isDirectory() ? f.getName()+"/" : f.getName());
		}
		if (filter != null){
			// The filter is quoted literally and each '*' becomes ".*"; "ramp*.tmp" becomes
			// \Qramp\E.*\Q.tmp\E. Matching covers the whole name and is case-sensitive.
			String regex = ("\\Q"+filter+"\\E").replace("*", "\\E.*\\Q");
			names.removeIf(fn -> !fn.matches(regex));
		}
		String[] list = names.toArray(new String[0]);
		// String order puts upper case before lower case.
		Arrays.sort(list);
		return list;
	}

	/**
	 *  @return the resource for a local path, an http: name, an entry of a container (zip:, jar: or
	 *  tar:PATH!/ENTRY) or a ram: name. Mode -1 reads an existing one (a missing ram: gives null);
	 *  another mode makes a ram: resource for writing.
	 */
	public IOResource findResource(String name, int mode){
		// A name with no ':' gives "" and is read as a local path, as is a drive letter such as
		// "c:".
		String type = name.substring(0, name.indexOf(':')+1).toLowerCase();
		try {
			if (type.equals("ram:")){
				synchronized (rams){
					// ram: names are keyed in upper case. The lock makes two callers asking at
					// once get the same resource.
					RamResource r = rams.get(name.toUpperCase());
					if (r == null && mode != -1) rams.put(name.toUpperCase(), r = new RamResource());
					return r;
				}
			}
			if (type.equals("http:")) return new HttpResource(new URL(name));
			if (type.equals("zip:") || type.equals("jar:") || type.equals("tar:")){
				int i = name.indexOf('!');
				// "tar:a.tar!/x/y" gives base "a.tar" and entry "x/y".
				String base = name.substring(type.length(), i), entry = name.substring(i+1).replaceAll("^/+", "");
				if (type.equals("tar:")){
					TarFile tf = new TarFile(M, base);
					tf.open();
					for (TarFile.TarEntry e : tf.getEntries()){
						// The entry is copied into a finished RamResource; tar times in seconds
						// become ms.
						if (e.getName().equals(entry)) return new RamResource(Arrays.copyOfRange(tf.buf, e.offset, e.offset+(int)e.getSize()), 1000L*e.getTime1970());
					}
					return null;
				}
				// Zip and jar entries both go through the JDK jar: URL handler.
				return new IOResource(new URL("jar:"+Paths.get(base).toUri()+"!/"+entry)){};
			}
			return new IOResource(Paths.get(name).toUri().toURL()){};
		} catch (IOException e){
			// A malformed URL is an IOException too, so it ends up here.
			throw new MidasException("Can not find "+name+": "+e);
		}
	}
}
