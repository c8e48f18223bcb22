package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;

/**
 *  A file of a Midas context, read whole by open() through IO.findResource.
 */
public class BaseFile {

	public Midas M;
	public String name;
	protected byte[] buf;

	public BaseFile(Midas midas, String name){
		// With no context given, the shared one from Shell is used; it is created on first use.
		M = (midas != null) ? midas : Shell.getMidasContext();
		this.name = name;
	}

	public static FileName getFileNameFor(Midas midas, String name){
		return new FileName(name);
	}

	/** @return a DataFile for .tmp and .prm, a ZipFile for .zip and .jar, a TarFile for .tar, else a BaseFile */
	public static BaseFile getInstanceFor(Midas midas, FileName fn){
		// FileName lower-cases the extension, so ".TMP" also gives a DataFile.
		if (fn.ext.equals("tmp") || fn.ext.equals("prm")) return new DataFile(midas, fn.name);
		if (fn.ext.equals("zip") || fn.ext.equals("jar")) return new ZipFile(midas, fn.name);
		if (fn.ext.equals("tar")) return new TarFile(midas, fn.name);
		return new BaseFile(midas, fn.name);
	}

	public void open(){
		IOResource r = M.io.findResource(name, -1);
		// M.error throws, so r is never null past this line.
		if (r == null) M.error("File "+name+" not found");
		try (InputStream in = r.getInputStream()){
			// The whole file is held in memory; the list methods and subclasses read buf.
			buf = in.readAllBytes();
		} catch (IOException e){
			throw new MidasException("Can not open "+name+": "+e);
		}
	}

	public void close(){
		// The list methods need buf, so they need another open() after this.
		buf = null;
	}

	/** @return the entries of a container, null for other files */
	public Object[] getEntries(){
		return null;
	}

	public String listHeader(){
		return "File: "+name+"  Size: "+buf.length+" bytes";
	}

	public int listElementsPerLine(int lineLength, Object x, int ifd){
		return lineLength;
	}

	/** @return count elements from offset as one line of text, null past the end; here bytes, shown as text */
	public String listElements(double offset, int count, Object x, int ifd){
		// The offset is cut to a whole byte. Offset 10 and count 16 on a 20-byte file give bytes
		// 10 to 19.
		int i = (int)offset;
		if (i >= buf.length) return null;
		StringBuilder sb = new StringBuilder();
		for (int n=Math.min(buf.length, i+count); i < n; i++){
			// Bytes are signed, so anything outside 32..126, including bytes of 128 and up, shows
			// as '.'.
			sb.append((buf[i] >= 32 && buf[i] < 127) ? (char)buf[i] : '.');
		}
		return sb.append('\n').toString();
	}
}
