package nxm.sys.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nxm.sys.inc.PacketHandler;
import nxm.sys.inc.PlotFile;

/**
 *  A data file: a 512-byte header (see README), then the data. An element is a value (type
 *  1000), a frame (type 2000) or a record (type 3000).
 */
public class DataFile extends BaseFile implements PlotFile {

	/** The number of elements */
	public double size;
	/** The type divided by 1000 */
	public int typeClass;

	private int type;
	private String format;
	private ByteBuffer hdr;
	private ByteBuffer data;
	private double position;
	private int dataStart;
	private int elementBytes;

	public DataFile(Midas midas, String name){
		super(midas, name);
	}

	public void open(){
		super.open();
		// Fewer than 512 bytes cannot hold the header whose fields are read below.
		if (buf.length < 512 || !new String(buf, 0, 4).equals("BLUE")) M.error("Not a data file: "+name);
		// The header's byte order is named at offset 4 and the data's at offset 8. "EEEI" means
		// little-endian; anything else means big-endian.
		hdr = wrap(4);
		data = wrap(8);
		type = hdr.getInt(48);
		typeClass = type/1000;
		format = new String(buf, 52, 2);
		// The data start (at 32) and the data byte count (at 40) are stored as doubles.
		dataStart = (int)hdr.getDouble(32);
		// A format starting with C takes two values per element; CF is 2*4 = 8 bytes.
		elementBytes = (format.charAt(0) == 'C') ? 2*bytes(format.charAt(1)) : bytes(format.charAt(1));
		// A frame holds the number of values given at 276; SF with 100 per frame gives 400 bytes.
		if (typeClass == 2) elementBytes *= hdr.getInt(276);
		// A record's length comes from offset 300 and replaces the size derived from the format.
		if (typeClass == 3) elementBytes = hdr.getInt(300);
		// The size is rounded down: 1000 or 1001 data bytes of SF (4 bytes each) both give 250.
		size = Math.floor(hdr.getDouble(40)/elementBytes);
		position = 0;
	}

	/** @return the buffer in the byte order named at offset i of the header */
	private ByteBuffer wrap(int i){
		ByteOrder order = new String(buf, i, 4).equals("EEEI") ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		return ByteBuffer.wrap(buf).order(order);
	}

	private static int bytes(char c){
		switch (c){
			case 'I': return 2;
			case 'L': case 'F': return 4;
			case 'X': case 'D': return 8;
			// Unknown codes count as 1 byte, like B and A.
			default: return 1;
		}
	}

	public double getSize(){
		return size;
	}

	/** @return the current element position */
	public double seek(){
		return position;
	}

	public void seek(double position){
		this.position = position;
	}

	public int getType(){
		return type;
	}

	/** @return the second format character: B, I, L, X, F, D or A */
	public char getFormatType(){
		return format.charAt(1);
	}

	/** @return null: no packet headers go with these files */
	public PacketHandler getPacketHandler(){
		return null;
	}

	public String listHeader(){
		return "File: "+name+"  Type: "+type+"  Format: "+format+"  Size: "+(long)size+
			"  Start: "+hdr.getDouble(256)+"  Delta: "+hdr.getDouble(264);
	}

	/** @return the values that fit on a line; a frame or record takes a line of its own */
	public int listElementsPerLine(int lineLength, Object x, int ifd){
		// A plain value takes 16 characters, or 32 for C. An 80-character line holds 5, or 2 for
		// C.
		return (typeClass >= 2) ? 1 : lineLength/((format.charAt(0) == 'C') ? 32 : 16);
	}

	/** @return elements from offset as one line, each a value, a frame or a record; null past the end */
	public String listElements(double offset, int count, Object x, int ifd){
		if (offset >= size) return null;
		StringBuilder sb = new StringBuilder(String.format("%8d:", (long)offset));
		for (long i=(long)offset; i < Math.min(size, offset+count); i++){
			// For example, data start 512, 8-byte elements and i = 3 give byte 536.
			int pos = dataStart+(int)i*elementBytes;
			if (typeClass == 3) sb.append(' ').append(getDataTable((int)i));
			else for (int k=0; k < elementBytes; k += bytes(format.charAt(1))){
				sb.append(' ').append(value(pos+k, format.charAt(1)));
			}
		}
		return sb.append('\n').toString();
	}

	/** @return the subrecords of a type-3000 record by name */
	public Table getDataTable(int record){
		Table t = new Table();
		int pos = dataStart+record*elementBytes;
		// Subrecord descriptors are 8 bytes each, from 304 on. The count is read from 276, the
		// same field a type-2000 file uses for its frame size.
		for (int i=0; i < hdr.getInt(276); i++){
			int sub = 304+8*i;
			// Name in bytes 0-3 (blanks trimmed), type at byte 5, offset within the record at byte
			// 6 in header byte order. The value itself is read in data byte order.
			t.put(new String(buf, sub, 4).trim(), value(pos+hdr.getShort(sub+6), (char)buf[sub+5]));
		}
		return t;
	}

	private Object value(int pos, char type){
		switch (type){
			case 'B': return data.get(pos);
			case 'I': return data.getShort(pos);
			case 'L': return data.getInt(pos);
			case 'X': return data.getLong(pos);
			case 'F': return data.getFloat(pos);
			case 'D': return data.getDouble(pos);
			// A and any unknown type read one byte as a char.
			default: return (char)data.get(pos);
		}
	}
}
