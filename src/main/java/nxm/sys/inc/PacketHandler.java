package nxm.sys.inc;

/**
 *  Reads the packet headers that go with a data file.
 */
public interface PacketHandler {
	/**
	 * DataFile.getPacketHandler gives null, so a caller must check for that before asking
	 * hasHeader.
	 */
	public boolean hasHeader();
	public String listHeader();
}
