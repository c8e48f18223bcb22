/*
 * Tests DataFile header reading. header lays out a 512-byte header in either byte order: the two
 * codes at the start, the data start 512 at byte 32, the type at 48 and the two format letters at
 * 52 and 53. write stores the data size at 40 and then writes the header and the data. open writes
 * such a file to the temporary folder and opens it with no context.
 */
package nxm.sys.lib;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A header in the given byte order (header and data), its data starting at 512. */
	public static ByteBuffer header(ByteOrder order, int type, String format){
		ByteBuffer h = ByteBuffer.allocate(512).order(order);
		String code = (order == ByteOrder.LITTLE_ENDIAN) ? "EEEI" : "IEEE";
		// Both codes use the same byte order, so the header and the data are read the same way.
		h.put(("BLUE"+code+code).getBytes());
		h.putDouble(32, 512);
		h.putInt(48, type);
		h.put(52, (byte)format.charAt(0)).put(53, (byte)format.charAt(1));
		return h;
	}

	/** Writes the header, with the data size set, then the data. */
	public static File write(File f, ByteBuffer hdr, byte[] data) throws IOException {
		hdr.putDouble(40, data.length);
		try (FileOutputStream out = new FileOutputStream(f)){
			out.write(hdr.array());
			out.write(data);
		}
		return f;
	}

	private DataFile open(ByteBuffer hdr, int bytes) throws IOException {
		DataFile df = new DataFile(null, write(tmp.newFile(), hdr, new byte[bytes]).getPath());
		df.open();
		return df;
	}

	@Test
	public void headerInBothByteOrders() throws IOException {
		DataFile df = open(header(ByteOrder.LITTLE_ENDIAN, 1000, "CF"), 24);
		assertEquals(1000, df.getType());
		assertEquals(1, df.typeClass);
		assertEquals('F', df.getFormatType());
		// The test expects 24 bytes of CF data to give a size of 3.
		assertEquals(3, df.getSize(), 0);

		ByteBuffer hdr = header(ByteOrder.BIG_ENDIAN, 2000, "SI");
		// With 4 at byte 276 in a big-endian header, 24 bytes of SI data are expected to give a
		// size of 3. seek then moves to element 2.
		hdr.putInt(276, 4);
		df = open(hdr, 24);
		assertEquals(2000, df.getType());
		assertEquals(3, df.size, 0);
		df.seek(2);
		assertEquals(2, df.seek(), 0);

		hdr = header(ByteOrder.LITTLE_ENDIAN, 3000, "NH");
		// With 12 at byte 300, 48 bytes are expected to give a size of 4.
		hdr.putInt(300, 12);
		assertEquals(4, open(hdr, 48).getSize(), 0);
	}

	@Test(expected = MidasException.class)
	public void rejectsOtherFiles() throws IOException {
		File f = tmp.newFile();
		// 600 zero bytes lack the header codes, so open must throw.
		java.nio.file.Files.write(f.toPath(), new byte[600]);
		new DataFile(null, f.getPath()).open();
	}
}
