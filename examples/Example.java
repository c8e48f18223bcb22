/*
 * Fills a two-entry LRU cache with three keys and prints it, then runs a Ramp command on its own
 * thread inside a new Midas context. It sends the command three messages through its queue and
 * prints the RAMP_PROGRESS result about once a second until the thread ends.
 */
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Args;
import nxm.sys.lib.Cache;
import nxm.sys.lib.Command;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Time;

/**
 *  Shows a Cache and a Command. With the argument /GPW the command also opens its progress window.
 */
public class Example {

	/** Steps through a data file, one element a pass, and ends at its end. */
	static class Ramp extends Command {
		private DataFile df;

		public int open(){
			df = new DataFile(M, "data/ramp.tmp");
			df.open();
			setProgressFeed(df, "Ramp over data/ramp.tmp");
			return 0;
		}

		public int process(){
			// Once the element position reaches the element count, returns 9 instead of 0 and no
			// longer advances.
			if (df.seek() >= df.getSize()) return 9;
			df.seek(df.seek()+1);
			Time.sleep(0.05);
			return 0;
		}

		public int close(){
			df.close();
			return 0;
		}
	}

	public static void main(String[] argv) throws Exception {
		Cache cache = new Cache("LRU", 2);
		cache.put("A", "alpha");
		cache.put("B", "beta");
		cache.put("C", "gamma");
		System.out.println("get A (evicted, from the victim cache): "+cache.get("A"));
		System.out.println(cache);

		Midas M = new Midas();
		Args args = new Args("RAMP");
		args.support = 'P';
		args.put("/ID", "RAMP");
		args.put("/GPR", "RAMP_PROGRESS");
		// Each command-line argument becomes a bare switch holding "", so /GPW reads as true
		// through getState.
		for (String a : argv) args.put(a, "");
		Command cmd = new Ramp();
		cmd.setArgs(args);
		cmd.checkin(M);
		Thread thread = new Thread(cmd);
		thread.start();

		MessageHandler printer = msg -> {
			System.out.println(msg.name+" = "+msg.data);
			return 0;
		};
		// Waits up to 5 seconds for RAMP to appear in the registry, because the command runs on
		// another thread.
		Command ramp = (Command)M.registry.getMessageHandler("RAMP", 5);
		ramp.getMQ().put(new Message("SET.POLLTIME", 0, "0.02", ramp, printer), ramp);
		ramp.getMQ().put(new Message("GET.POLLTIME", 0, null, ramp, printer), ramp);
		ramp.getMQ().put(new Message("GET.STATE", 0, null, ramp, printer), ramp);
		while (thread.isAlive()){
			System.out.println("progress "+M.results.get("RAMP_PROGRESS"));
			thread.join(1000);
		}
		System.out.println("progress "+M.results.get("RAMP_PROGRESS")+", done");
		System.exit(0);
	}
}
