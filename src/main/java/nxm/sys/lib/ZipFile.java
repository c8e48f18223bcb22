package nxm.sys.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 *  A zip or jar file.
 */
public class ZipFile extends BaseFile {

	public ZipFile(Midas midas, String name){
		super(midas, name);
	}

	public ZipEntry[] getEntries(){
		ArrayList<ZipEntry> list = new ArrayList<ZipEntry>();
		// Reads the bytes already held in buf; the stream is closed on every path.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(buf))){
			// An entry's size may follow its data, so each entry is read through.
			for (ZipEntry e; (e = in.getNextEntry()) != null; in.closeEntry()){
				in.transferTo(java.io.OutputStream.nullOutputStream());
				list.add(e);
			}
		} catch (IOException e){
			// Any read failure becomes an unchecked MidasException naming the file.
			throw new MidasException("Can not read "+name+": "+e);
		}
		return list.toArray(new ZipEntry[0]);
	}
}
