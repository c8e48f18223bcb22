package nxm.sys.lib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 *  A file of a Midas context, read whole by open().
 */
public class BaseFile {

	protected Midas M;
	protected String name;
	protected byte[] buf;

	public BaseFile(Midas midas, String name){
		M = (midas != null) ? midas : Shell.getMidasContext();
		this.name = name;
	}

	public void open(){
		try {
			buf = Files.readAllBytes(Paths.get(name));
		} catch (IOException e){
			throw new MidasException("Can not open "+name+": "+e);
		}
	}

	public void close(){
		buf = null;
	}
}
