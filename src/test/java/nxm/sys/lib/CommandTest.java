/*
 * Tests the Command life cycle through Counter, a Command whose process counts passes and sends a
 * PASS message each time. make builds a checked-in command from switch pairs, start runs it on its
 * own thread, and waitFor polls for up to 5 s. capture collects what is printed. The tests cover
 * registration, messages, forwarding, state changes, the progress window, properties and failures.
 */
package nxm.sys.lib;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.inc.Macro;
import nxm.sys.inc.MessageHandler;

public class CommandTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Counts its passes; process() returns 9 once limit passes are done (never when limit < 0). */
	public static class Counter extends Command {
		/**
		 * The fields are volatile because the test thread reads them while the command thread
		 * updates them.
		 */
		public volatile int opens, closes, passes, limit = -1;
		public volatile boolean registered;
		public volatile String fail;

		public int open(){ opens++; return 0; }

		public int process(){
			if (fail != null) throw new IllegalStateException(fail);
			registered = (M.registry.get(getID()) == this);
			// With limit 3, passes 0, 1 and 2 send messages. The fourth call returns 9, which ends
			// the run with passes = 3.
			if (limit >= 0 && passes >= limit) return 9;
			sendMessage("PASS", passes++, null);
			return 0;
		}

		public int close(){ closes++; return 0; }
	}

	static Counter make(Midas M, String name, String... switches){
		Args args = new Args(name);
		args.support = 'P';
		// switches holds name and value pairs, so the array length must be even.
		for (int i=0; i<switches.length; i+=2) args.put(switches[i], switches[i+1]);
		Counter c = new Counter();
		c.setArgs(args);
		c.checkin(M);
		return c;
	}

	static Thread start(Command c){
		Thread t = new Thread(c);
		t.start();
		return t;
	}

	static void waitFor(BooleanSupplier cond){
		// 500 tries at 0.01 s give about 5 s before the final assert fails.
		for (int i=0; i<500 && !cond.getAsBoolean(); i++) Time.sleep(0.01);
		assertTrue(cond.getAsBoolean());
	}

	static String capture(Runnable r){
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			// The original stream is restored even if r throws, so later tests print normally.
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void lifeCycle() throws InterruptedException {
		Midas M = new Midas();
		// verify and timer make the run print the command line and its duration, which the asserts
		// below check.
		M.verify = 1;
		M.timer = 1;
		Counter c = make(M, "COUNTER", "/ID", "c1", "/POLL", "0.5", "/VERBOSE", "off");
		c.limit = 3;
		String out = capture(c::run);
		assertEquals(3, c.passes);
		assertEquals(1, c.opens);
		assertEquals(1, c.closes);
		assertTrue(c.registered);
		// The ID is stored in upper case while the command runs and is removed once it ends.
		assertNull(M.registry.get("C1"));
		assertTrue(out.startsWith("COUNTER/ID=c1/POLL=0.5/VERBOSE=off\n"));
		assertTrue(out.contains("Command took "));
		assertEquals(0.5, c.getPollTime(), 0);
		assertFalse(c.getVerbose());

		M.verify = 0;
		M.timer = 0;
		c = make(M, "COUNTER");
		c.limit = 1;
		c.run();
		// Without /ID the command gets its name plus an instance number, like
		// Registry.putInstance.
		assertEquals("COUNTER_1", c.getID());
		assertTrue(c.registered);
		assertNull(M.registry.get("COUNTER_1"));

		// Starting in Finish skips both open and process.
		c = make(M, "COUNTER", "/STATE", "Finish");
		c.run();
		assertEquals(0, c.opens + c.passes);

		// A command of another support type is not registered, but runs all the same.
		c = make(M, "COUNTER");
		c.support = 'S';
		c.limit = 1;
		Thread t = start(c);
		t.join(5000);
		assertFalse(t.isAlive());
		assertEquals(1, c.closes);
	}

	@Test
	public void messages() throws Exception {
		Midas M = new Midas();
		Counter c = make(M, "COUNTER", "/ID", "c2");
		LinkedBlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();
		MessageHandler h = msg -> { replies.add(msg); return 0; };
		Thread t = start(c);
		// The lookup may wait up to 5 s for the thread to register "C2".
		assertSame(c, M.registry.getMessageHandler("C2", 5));

		Table set = new Table();
		set.put("PollTime", "0.02");
		// SET with a Table changes the poll time, and GET then replies with a RET message to h.
		// The reply table is expected to hold 0.02 under pollTime even though the request used
		// POLLTIME.
		c.getMQ().put(new Message("SET", 0, set, c, h), c);
		Table get = new Table();
		get.put("POLLTIME", null);
		c.getMQ().put(new Message("GET", 0, get, c, h), c);
		Message ret = replies.poll(5, TimeUnit.SECONDS);
		assertEquals("RET", ret.name);
		assertEquals(0.02, ((Table)ret.data).get("pollTime"));

		c.getMQ().put(new Message("SET.VERBOSE", 0, "true", c, h), c);
		c.getMQ().put(new Message("GET.VERBOSE", 0, null, c, h), c);
		ret = replies.poll(5, TimeUnit.SECONDS);
		assertEquals("RET.VERBOSE", ret.name);
		assertEquals(true, ret.data);

		assertEquals(0, c.processMessage("NULL", 0, null));
		// An unknown message name returns -1 and NULL returns 0.
		assertEquals(-1, c.processMessage("OTHER", 0, null));
		String out = capture(() -> {
			// The failed SET of an unknown key is only printed, and the command keeps running
			// until EXIT.
			c.getMQ().put(new Message("SET.NOSUCH", 0, "1", c, h), c);
			c.getMQ().put(new Message("EXIT", 0, null, c, h), c);
			try { t.join(5000); } catch (InterruptedException e){}
		});
		assertFalse(t.isAlive());
		assertTrue(out.contains("Error processing message"));
		assertTrue(out.contains("NOSUCH"));
	}

	@Test
	public void forwarding(){
		Midas M = new Midas();
		ArrayList<Message> got = new ArrayList<Message>();
		MessageHandler x = msg -> { got.add(msg); return 0; };
		M.registry.put("X", x);
		M.registry.put("TEXT", "not a handler");
		Counter c = make(M, "COUNTER", "/MSGID", "x");
		c.limit = 1;
		c.run();
		// With limit 1 there is one pass, and so one PASS message, which goes to the handler
		// registered as X.
		assertEquals(1, got.size());
		assertEquals("PASS", got.get(0).name);
		assertSame(c, got.get(0).from);
		assertSame(x, got.get(0).to);
		assertEquals("X", c.getMsgID());

		Counter d = make(M, "COUNTER", "/MSGID", "TEXT");
		d.limit = 0;
		String out = capture(d::run);
		// A /MSGID that names a registry entry that is not a handler only prints a warning at run
		// time, but setMsgID throws.
		assertTrue(out.contains("WARNING: Can not use /MSGID='TEXT', REG.TEXT is not a Command"));
		d.checkin(M);
		try {
			d.setMsgID("TEXT");
			fail();
		} catch (MidasException e){}
		d.setMessageHandler(x);
		// A handler set directly has no registry name, so the ID reads "<unknown>".
		assertEquals("<unknown>", d.getMsgID());
	}

	@Test
	public void stateControl() throws Exception {
		Midas M = new Midas();
		Counter c = make(M, "COUNTER");
		Thread t = start(c);
		waitFor(() -> c.passes > 0);
		// A PROGRESS message with PAUSE moves the command to Suspend, and the pass count must then
		// stay still for 0.1 s.
		c.processMessage("PROGRESS", 0, "PAUSE");
		waitFor(() -> "Suspend".equals(c.getState()));
		int p = c.passes;
		Time.sleep(0.1);
		assertEquals(p, c.passes);
		c.setState("Resume");
		waitFor(() -> c.passes > p);
		// Restart closes and reopens the command, giving two opens and one close.
		c.setState("RESTART");
		waitFor(() -> c.opens == 2);
		assertEquals(1, c.closes);
		// State 3 with the offset of -4 is item 7, Close, which setState refuses with a warning.
		assertTrue(capture(() -> c.setState(3)).contains("WARNING: Cannot set state to Close"));
		// A terminal interrupt ends the run, which closes the command a second time and is
		// expected to clear the flag.
		M.terminal.setInterrupt(1);
		t.join(5000);
		assertFalse(t.isAlive());
		assertEquals(2, c.closes);
		assertEquals(0, M.terminal.getInterrupt());
	}

	@Test
	public void progress() throws Exception {
		Midas M = new Midas();
		// /GPR names the result that gets the progress. /GPW is given empty, which Args treats as
		// on.
		Counter c = make(M, "COUNTER", "/GPR", "pr", "/GPW", "");
		// Before the command runs, its progress reads -2.
		assertEquals(-2.0, c.getProgress(), 0);
		DataFile df = new DataFile(M, "data/ramp.tmp");
		df.open();
		df.seek(25);
		c.setProgressFeed(df, "Counting");
		Thread t = start(c);
		waitFor(() -> M.results.get("PR") != null);
		// The feed is at 25 of ramp.tmp's 100 elements, so 25/100 gives 0.25.
		assertEquals(0.25, M.results.get("PR"));

		// The window's Abort button ends the command.
		JButton[] abort = new JButton[1];
		waitFor(() -> {
			for (Frame f : Frame.getFrames()){
				if (f.isVisible() && "Progress".equals(f.getTitle())) abort[0] = find(f, "Abort");
			}
			return abort[0] != null;
		});
		// The click runs on the Swing thread. The window's Abort button ends the command, which
		// closes once.
		SwingUtilities.invokeAndWait(abort[0]::doClick);
		t.join(5000);
		assertFalse(t.isAlive());
		assertEquals(1, c.closes);
	}

	/**
	 * Searches the component tree depth first and returns the first button with that text, or
	 * null.
	 */
	private static JButton find(Container c, String text){
		for (Component k : c.getComponents()){
			if (k instanceof JButton && ((JButton)k).getText().equals(text)) return (JButton)k;
			JButton b = (k instanceof Container) ? find((Container)k, text) : null;
			if (b != null) return b;
		}
		return null;
	}

	@Test
	public void properties() throws Exception {
		File dir = tmp.newFolder();
		Files.write(new File(dir, "counter.properties").toPath(), "rate=5\n".getBytes());
		Midas M = new Midas();
		// AUX.CFG points to the folder that holds counter.properties. A command named OTHER finds
		// no file there and gets empty properties.
		M.results.put("AUX.CFG", dir.getPath());
		Counter c = make(M, "COUNTER");
		assertEquals("5", c.getProperty("rate"));
		assertEquals(1, c.getProperties().size());
		assertTrue(make(M, "OTHER").getProperties().isEmpty());
	}

	@Test
	public void failure(){
		Midas M = new Midas();
		Counter c = make(M, "COUNTER", "/ID", "c4");
		c.fail = "broken";
		String out = capture(c::run);
		// An exception from process is printed, the command is still closed, and its ID is
		// unregistered.
		assertTrue(out.contains("IllegalStateException: broken"));
		assertEquals(1, c.closes);
		assertNull(M.registry.get("C4"));

		ArrayList<Message> got = new ArrayList<Message>();
		// Once a macro is set, the failure goes to it as an ERROR message from the command,
		// carrying the exception, instead of being printed.
		M.macro = new Macro(){
			public int processMessage(Message msg){ got.add(msg); return 0; }
			public boolean isTxt(){ return false; }
			public void prepTxtCommand(Command cmd){}
			public void setPipeMode(int mode){}
		};
		Counter d = make(M, "COUNTER");
		d.fail = "again";
		d.run();
		assertEquals("ERROR", got.get(0).name);
		assertSame(d, got.get(0).from);
		assertEquals("again", ((Exception)got.get(0).data).getMessage());
	}
}
