package nxm.sys.lib;

import java.util.ArrayList;

/**
 *  A tar file: each entry is a 512-byte header (name at 0, size at 124 and time at 136, in octal),
 *  then its data in 512-byte blocks.
 */
public class TarFile extends BaseFile {

	public TarFile(Midas midas, String name){
		super(midas, name);
	}

	public TarEntry[] getEntries(){
		ArrayList<TarEntry> list = new ArrayList<TarEntry>();
		// Stops at a header starting with NUL, or when fewer than 512 bytes remain.
		for (int pos=0; pos+512 <= buf.length && buf[pos] != 0; ){
			TarEntry e = new TarEntry();
			e.name = field(pos, 100);
			// The leading "0" makes an empty field parse as 0; the fields are octal.
			e.size = Long.parseLong("0"+field(pos+124, 12), 8);
			e.time = Long.parseLong("0"+field(pos+136, 12), 8);
			e.offset = pos+512;
			list.add(e);
			// The header plus the data rounded up to 512: a size of 700 advances 512*(1+2) = 1536.
			pos += 512*(1+(e.size+511)/512);
		}
		return list.toArray(new TarEntry[0]);
	}

	/** @return the text at pos, up to len bytes or a NUL, trimmed */
	private String field(int pos, int len){
		int n = 0;
		while (n < len && buf[pos+n] != 0) n++;
		// trim drops the blanks around octal digits.
		return new String(buf, pos, n).trim();
	}

	public static class TarEntry {
		String name;
		long size;
		long time;
		int offset;

		public String getName(){
			return name;
		}

		public long getSize(){
			return size;
		}

		/** @return the time of the last change in seconds since 1970 */
		public long getTime1970(){
			return time;
		}
	}
}
