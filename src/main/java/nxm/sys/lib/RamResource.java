package nxm.sys.lib;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 *  A resource held in memory: a ram: pipe, or a tar entry. A pipe's writer writes to
 *  getOutputStream(); its readers get the bytes as they arrive, until the writer closes it.
 */
public class RamResource extends IOResource {

	/**
	 * n counts the bytes written; data can be longer because it grows by doubling.
	 */
	private byte[] data = new byte[0];
	private int n;
	private boolean closed;
	private long time = System.currentTimeMillis();

	public RamResource(){
		// No URL. open() does nothing here, and no method of this class uses con.
		super(null);
	}

	/** A resource that holds the given bytes. */
	public RamResource(byte[] data, long time){
		super(null);
		this.data = data;
		this.time = time;
		n = data.length;
		// The bytes are complete, so readers get -1 at the end instead of waiting.
		closed = true;
	}

	public void open(){
	}

	public synchronized long lastModified(){
		return time;
	}

	public synchronized long getLength(){
		return n;
	}

	/** @return the writer's stream; closing it ends the pipe */
	public OutputStream getOutputStream(){
		return new OutputStream(){
			public void write(int b){
				write(new byte[]{ (byte)b }, 0, 1);
			}
			public void write(byte[] b, int off, int len){
				append(b, off, len);
			}
			public void close(){
				append(null, 0, 0);
			}
		};
	}

	/** Adds len bytes of b, or with b null ends the pipe. */
	private synchronized void append(byte[] b, int off, int len){
		if (b == null) closed = true;
		else {
			// Grows to double the size or what is needed: 10 bytes into an empty buffer gives 10,
			// and 3 more give 20.
			if (n+len > data.length) data = Arrays.copyOf(data, Math.max(2*data.length, n+len));
			System.arraycopy(b, off, data, n, len);
			n += len;
			time = System.currentTimeMillis();
		}
		// Wakes readers waiting for new bytes or for the end.
		notifyAll();
	}

	/** Reads from pos, waiting for bytes until the pipe ends. */
	private synchronized int read(int pos, byte[] b, int off, int len){
		// Re-checks after each wake, since notifyAll wakes every reader.
		while (pos >= n && !closed){
			try {
				wait();
			} catch (InterruptedException e){
				// An interrupted reader sees the end of the stream.
				return -1;
			}
		}
		if (pos >= n) return -1;
		// Returns what is there, which may be fewer than len bytes.
		len = Math.min(len, n-pos);
		System.arraycopy(data, pos, b, off, len);
		return len;
	}

	public InputStream getInputStream(){
		return new InputStream(){
			// Each stream keeps its own position, so every reader gets all the bytes from the
			// start.
			private int pos;
			public int read(){
				byte[] b = new byte[1];
				// The mask makes byte 0xFF return 255 rather than -1.
				return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xFF);
			}
			public int read(byte[] b, int off, int len){
				int k = RamResource.this.read(pos, b, off, len);
				if (k > 0) pos += k;
				return k;
			}
		};
	}
}
