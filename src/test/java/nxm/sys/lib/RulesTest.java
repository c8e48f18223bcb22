/*
 * Checks the helpers that Cache, Command and HFiles rely on. STATES copies Command's state list,
 * and most Parser and Args lookups use an offset of -4, so the item number plus -4 gives the state
 * code.
 */
package nxm.sys.lib;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

import nxm.sys.inc.MessageHandler;

/**
 *  The rules that Cache, Command and HFiles rest on: Parser positions, Args switches, KeyObject,
 *  the Registry, MessageQueue delivery, byte sizes and file name patterns.
 */
public class RulesTest {

	static final String STATES = "Exit,Suspend,Wait,Init,Open,Process,Close,Done,Start,Stop,Restart,Sleep,Finish,Abort,Pause,Resume";

	@Test
	public void parserPositionsWithOffsets(){
		// "Exit" is item 1, and 1 - 4 = -3. "START" is item 9 in any case, and 9 - 4 = 5. "Run" is
		// missing, so the default 7 comes back.
		assertEquals(-3, Parser.find(STATES, "exit", 0, -4));
		assertEquals(5, Parser.find(STATES, "START", 0, -4));
		assertEquals(7, Parser.find(STATES, "Run", 7, -4));
		assertEquals(3, Parser.find(Cache.cacheTypeList, "slru", -1));
		// Code 2 with offset -4 is item 6, Process. Code 13 would be item 17, past the 16 items,
		// so the result is null.
		assertEquals("Process", Parser.get(STATES, 2, -4));
		assertEquals("Exit", Command.stateToString(-3));
		assertNull(Parser.get(STATES, 13, -4));
		Parser p = new Parser("A|B", '|');
		assertEquals("A", p.next());
		assertEquals("B", p.next());
		assertFalse(p.more());
		p.reset();
		assertEquals("A", p.next());
	}

	@Test
	public void argsSwitches(){
		Args a = new Args("CMD");
		a.put("/id", "abc");
		a.put("/GPW", "");
		a.put("/V1", "off");
		a.put("/STATE", "pause");
		// Switch names match in any case. getU upper-cases the value and gives "" for a missing
		// switch unless another default is passed.
		assertEquals("ABC", a.getU("/ID"));
		assertEquals("", a.getU("/NONE"));
		assertNull(a.getU("/NONE", null));
		assertEquals(0.5, a.getD("/NONE", 0.5), 0);
		// An empty value counts as on, "off" as off, and a missing switch takes the default.
		assertTrue(a.getState("/GPW", false));
		assertFalse(a.getState("/V1", true));
		assertTrue(a.getState("/NONE", true));
		// find sets what getRaw returns, the value exactly as given: "" for /GPW and "abc" for
		// /ID.
		assertTrue(a.find("/gpw"));
		assertEquals("", a.getRaw());
		assertTrue(a.find("/ID"));
		assertEquals("abc", a.getRaw());
		assertFalse(a.find("/NONE"));
		// "pause" is item 15, and 15 - 4 = 11. A missing switch gives the default 5.
		assertEquals(11, a.getSelectionIndex("/STATE", STATES, 5, -4));
		assertEquals(5, a.getSelectionIndex("/NONE", STATES, 5, -4));
		a.remove("/V1");
		// The switches keep their order and come out with upper-case names. /GPW has an empty
		// value and so shows no '='. The removed /V1 is dropped.
		assertEquals("CMD/ID=abc/GPW/STATE=pause", a.toString());
	}

	public static class Keyed {
		public int count;
		public String last;
		private double poll;
		public void setPoll(double poll){ this.poll = poll; }
		public double getPoll(){ return poll; }
		public void setState(int s){ last = "int "+s; }
		public void setState(String s){ last = "String "+s; }
	}

	@Test
	public void keyObjectConversion(){
		Keyed k = new Keyed();
		// Keys match in any case and go through the setter or getter when one exists. "0.25" is
		// converted to the double that setPoll takes.
		KeyObject.setKey(k, "POLL", "0.25");
		assertEquals(0.25, KeyObject.getKey(k, "poll"));
		// COUNT has no setter, so the public int field takes 2.0 as 2.
		KeyObject.setKey(k, "COUNT", 2.0);
		assertEquals(2, k.count);
		// The overload is picked by the value's type: a String goes to setState(String), a number
		// to setState(int).
		KeyObject.setKey(k, "State", "PAUSE");
		assertEquals("String PAUSE", k.last);
		KeyObject.setKey(k, "State", 9);
		assertEquals("int 9", k.last);
		try {
			KeyObject.getKey(k, "NOSUCH");
			fail();
		} catch (MidasException e){}
	}

	@Test
	public void registryInstanceKeysAndWaiting() throws Exception {
		Registry r = new Registry();
		// putInstance upper-cases the name and adds the next free number. "CMD_2" is already
		// taken, so the next is "CMD_3". Lookups ignore case.
		assertEquals("CMD_1", r.putInstance("cmd", "x"));
		r.put("CMD_2", "y");
		assertEquals("CMD_3", r.putInstance("Cmd", "z"));
		assertEquals("z", r.get("cmd_3"));
		// The entry is a String, not a handler, so the lookup gives null.
		assertNull(r.getMessageHandler("CMD_1", 0));

		MessageHandler h = msg -> 0;
		new Thread(() -> { Time.sleep(0.2); r.put("late", h); }).start();
		// The lookup waits up to 5 s and finds the handler registered 0.2 s later. For a name
		// never registered it gives null after 0.1 s.
		assertSame(h, r.getMessageHandler("LATE", 5));
		assertNull(r.getMessageHandler("NEVER", 0.1));
	}

	@Test
	public void messageQueueDelivery(){
		ArrayList<String> got = new ArrayList<String>();
		MessageHandler h = msg -> { got.add(msg.name); return 0; };
		Command cmd = new Command();
		MessageQueue own = new MessageQueue(null, null);
		// A message to a plain handler is handed over at once. One to a Command with no queue is
		// not seen by h.
		own.put(new Message("TO_HANDLER", 0, null), h);
		own.put(new Message("TO_CMD", 0, null), cmd);
		assertEquals("[TO_HANDLER]", got.toString());
		cmd.queue = new MessageQueue(null, cmd);
		// Once cmd has a queue, its message lands there. Messages to null stay in own's queue in
		// order until clear empties it.
		own.put(new Message("TO_CMD", 0, null), cmd);
		own.put(new Message("A", 0, null), null);
		own.put(new Message("B", 0, null), null);
		assertEquals("TO_CMD", cmd.queue.get().name);
		assertNull(cmd.queue.get());
		assertEquals("A", own.get().name);
		own.clear();
		assertNull(own.get());
	}

	@Test
	public void byteFormat(){
		MFormat f = MFormat.getByteFormat();
		// Below 1024 the plain number is shown. 1536 / 1024 = 1.5K. 12388 / 1024 ≈ 12.1 is shown
		// as 12K. 1047552 / 1048576 ≈ 0.999 rounds to 1.0M. 1228800 / 1048576 ≈ 1.17 gives 1.2M. A
		// negative size gives "".
		assertEquals("512", f.format(512));
		assertEquals("1.5K", f.format(1536));
		assertEquals("12K", f.format(12*1024+100));
		assertEquals("1.0M", f.format(1023*1024));
		assertEquals("1.2M", f.format(1200*1024));
		assertEquals("", f.format(-1));
	}

	@Test
	public void listFilesByPattern() throws Exception {
		java.io.File dir = java.nio.file.Files.createTempDirectory("io").toFile();
		for (String fn : new String[]{ "a.tmp", "b.prm", "c.tmp.txt" }) new java.io.File(dir, fn).createNewFile();
		new java.io.File(dir, "e.tmp").mkdir();
		IO io = new Midas().io;
		// Name pattern "*" with type "tmp" matches a.tmp only: not c.tmp.txt, and not the folder
		// e.tmp. A null pattern lists every entry, with folders ending in '/'.
		assertArrayEquals(new String[]{ "a.tmp" }, io.listFiles(dir.getPath(), "*", "tmp"));
		assertArrayEquals(new String[]{ "a.tmp", "b.prm", "c.tmp.txt", "e.tmp/" }, io.listFiles(dir.getPath()+"/", null));
	}
}
