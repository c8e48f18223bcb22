package nxm.sys.lib;

import java.io.FileInputStream;
import java.util.Properties;

import nxm.sys.inc.CommandParent;
import nxm.sys.inc.Commandable;
import nxm.sys.inc.IDable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.libg.GProgress;

/**
 *  Base class NeXtMidas commands extend to function as a command.
 *
 */
public class Command
	implements Commandable,Runnable,MessageHandler,IDable {

	public static String flagsList =
		"Open,Process,Close,Checkin,Checkout,"+
		"ProcessException,ProcessMessage,"+
		"RunEnter,RunSingle,RunExit";

	private CommandParent cmdParent = null;

	public Midas M;
	public MessageQueue MQ;
	public MessageQueue queue;
	public Args MA;
	public Args args;
	public Results MR;
	public Terminal MT;
	public DataOp MD;
	public Thread thread;
	public int state;
	private int setState;
	public String name;
	public char support;
	public String option;
	private Object engine;

	public String id;
	public boolean isPiped = false;
	private Properties properties = null;
	protected double pollTime = 0.0125;

	protected boolean verbose;

	private MessageHandler msgHandler = null;

	private DataFile  progressDF = null;
	private String    progressText = null;
	private double    progressMax = 1.0;
	private GProgress gpw;
	private String    gpr;

	/**
	 *  Sets the arguments of the command. /ID
	 * keyword, if exists, is used to register the command.
	 *
	 * @param newArgs
	 * The new args value
	 */
	public void setArgs(Args newArgs){
		// The parent may replace the Args, and the returned object is the one bound to this
		// command.
		if (cmdParent != null){
			newArgs = cmdParent.setArgs(this,newArgs);
		}

		newArgs.cmd = this;
		args = newArgs;
		MA = newArgs;
		name = args.name;
		option = args.option;
		support = args.support;

		id = args.getU("/ID");
		// An /ID containing '^' is not used as a registry key yet; runEnter reads /ID again.
		if ( id.indexOf('^') >= 0 ){
			id = null;
		}
	}

	/**
	 *  Sets an argument.
	 *
	 * @param key
	 * The arg name
	 * @param val
	 * The new arg value
	 */
	public void setArg(String key, String val){
		MA.put(key, val);
	}

	/**
	 *  Allocates data objects of a command.
	 * Must call the base method when overriding.
	 *
	 * @param midas
	 * @return 0
	 */
	public synchronized int checkin(Midas midas){
		M = midas;
		MR = midas.results;
		MT = midas.terminal;
		MD = new DataOp();
		MQ = queue = getQueue();
		// Verbose defaults to on only when no macro is running.
		verbose = MA.getState("/VERBOSE",(midas.macro == null));

		pollTime = args.getD("/POLL",midas.pause);

		return 0;

	}
	
	private void initSwitches(){
		setMsgID(MA.getU("/MSGID"), true);
	}
	
	private void openSwitches(){
		if( MA.find("/GPW") ){
			if( progressText == null ) progressText = MA.getRaw();
			gpw = new GProgress(this, "Progress", "Run,Pause,Abort", 
				progressText, 0, 0, 0, this);
			gpw.setLabel("PROGRESS");
		}
		gpr = MA.getU("/GPR",null);
	}

	/**
	 *  Deallocates data objects of a command.
	 * Must call the base method when overriding.
	 */
	public synchronized void checkout(){
		M = null;
		MR = null;
		MT = null;
		MQ = null;
		MD = null;

	}

	public final Midas getContext(){
		return M;
	}

	/**
	 *  Return a message queue associated with a Midas context.
	 * An override method must return a non-null MessageQueue object.
	 *
	 * @return The queue value
	 */
	protected MessageQueue getQueue(){
		return new MessageQueue(M,this);
	}

	/**
	 *  Default open method.<br>
	 *
	 * @return The open value
	 */
	public int open(){
		return 0;
	}

	/**
	 *
	 * @return The process value
	 */
	public int process() {
		return -1;
	}

	/**
	 *
	 * @return The close value
	 */
	public int close(){
		return 0;
	}

	/*******************************************************************/
	/******************** Message Handling Methods *********************/
	/*******************************************************************/

	/***
	 * Calling this method disables /MSGID keyword if exists.
	 ***/ 
	public synchronized void setMessageHandler(MessageHandler mh){
		msgHandler = mh;
		MA.remove("/MSGID");
	}

	public MessageHandler getMessageHandler(){
		return msgHandler;
	}

	public void setMsgID(String cmd){
		setMsgID(cmd,false);
	}

	//...if warn==true, then does not throw exception
	private synchronized void setMsgID(String cmd, boolean warn){
		// A null or empty name clears both the handler and the /MSGID switch.
		if (StringUtil.isNull(cmd) || cmd.length() == 0 ){
			msgHandler = null;
			MA.remove("/MSGID");
			return;
		}
		
		// /MSGID is stored only when the registry resolves a handler, so getMsgID reflects the
		// handler in use.
		msgHandler =
		M.registry.getMessageHandler(cmd,5);
		// The warning path is used for the /MSGID switch at open time; a direct setMsgID call
		// raises an error instead.
		if ( msgHandler == null ){
			if ( warn )
				M.warning(
					"Can not use /MSGID='"+cmd+"', REG."+cmd+
					" is not a Command or an "+
					"instance of MessageHandler.");
				else M.error(
					"Can not use setMsgID('"+cmd+"'), REG."+cmd+
					" is not a Command or an "+
					"instance of MessageHandler.");
			}
			else
				setArg("/MSGID",cmd);
		}

		public synchronized String getMsgID(){
			String msgID = MA.getU("/MSGID");
			// A handler set through setMessageHandler has no /MSGID (getU gives ""), so it is
			// reported as "<unknown>".
			if ( (msgID == null || msgID.length() == 0) && msgHandler != null) msgID = "<unknown>";
			return msgID;
		}

		/**
		 * Construct a message object for this command and call  
		 * processMessage() method of the set message handler.
		 */
		protected void sendMessage(String name, int id, Object data){
			sendMessage(new Message(name,id,data));
		}

		protected void sendMessage(Message MM){
			MessageHandler dest = getMessageHandler();
			// Skipped when the handler is the message's sender, which keeps two commands from
			// echoing a message back and forth.
			if ( dest == null || dest == MM.from ) return;
			MM.to = dest;
			MM.from = this;
			dest.processMessage(MM);
		}

		/**
		 * Receives messages to this command.
		 * <ul>
		 * <li><code>SET</code>: sets each key of the Table in Data</li>
		 * <li><code>GET</code>: fills each key of the Table in Data</li>
		 * <li><code>GET.x</code> and Data = this.Data(x) </li>
		 * <li><code>SET.x</code> and this.Data(x) = Data</li>
		 * <li><code>PROGRESS</code>, <code>NULL</code> and <code>EXIT</code></li>
		 * </ul>
		 *
		 * @return -1 if the message is ignored.
		 */
		public synchronized int processMessage ( Message MM ){
			if ( MM.name.equals("SET") ){
				Table set = (Table)MM.data;
				Table.Iterator it = set.iterator();
				while (it.getNext()) {
					KeyObject.setKey(this,it.key,it.value);
				}
			}
			else
				if ( MM.name.equals("GET") ){
					Table dst = (Table)MM.data;
					Table.Iterator it = dst.iterator();
					while (it.getNext()) {
						// Replies reuse the same Table and Message, renamed to RET, sent back to
						// the sender.
						dst.put(it.key,KeyObject.getKey(this,it.key));
					}
					MM.name = "RET";
					MQ.put(MM,MM.from);
				}
				else
					if ( MM.name.startsWith("SET.") ){
						KeyObject.setKey(this,MM.name.substring(4),MM.data);
					}
					else
						if ( MM.name.startsWith("GET.") ){
							String key = MM.name.substring(4);
							MM.name = "RET."+key;
							MM.data = KeyObject.getKey(this,key);
							MQ.put(MM,MM.from);
						}
						else
							if ( MM.name.equals("PROGRESS") ){
								// PROGRESS data must be a String; RUN maps to state 12, PAUSE to
								// 11, ABORT and EXIT to 9.
								String str = (String)MM.data;
								if ( str.equals("RUN") ){
									setState(12);
								}
								else
									if ( str.equals("PAUSE") ){
										setState(11);
									}
									else
										if ( str.equals("ABORT") ){
											setState(9);
										}
										else
											if ( str.equals("EXIT") ){
												setState(9);
											}
											return 0;
										}
										else
											if ( MM.name.equals("NULL") ){
												return 0;
											}
											else
												if ( MM.name.equals("EXIT") ){
													setState(9);
												}
					 else return -1;
					 return 0;
		}

		public int processMessage (String name, int id, Object data){
			return processMessage( new Message(name,id,data) );
		}

		/**
		 * Process given number of messages in the input queue of this command.
		 * If negative passed, all received messages are processed.
		 * Can be called within open() and process() methods
		 * to ensure that arriving commands take immediate effect into
		 * the rest of the command execution.
		 */
		public int processMessages(int n){

			int status = -1;
			if ( queue == null ) return status;
			Message msg;
			// A negative n never reaches 0 on decrement, so the queue is drained until empty;
			// returns the last status or -1 if nothing was handled.
			while ( (n--) != 0 ){
				if ( (msg=queue.get()) == null ) break;
				try{
					status = processMessage(msg);
				} catch ( Exception E ){
					processMessageException(msg,E);
				}
			}
			return status;

		}

		private void processMessageException(Message msg, Exception e){
			// ErrorMessages are never forwarded to the macro again, so a failing error handler
			// cannot loop.
			if( M.macro != null && !(msg instanceof ErrorMessage)){
				Message myMsg = new ErrorMessage("ERROR",0,e,M.macro,this);
				M.macro.processMessage(myMsg);
			} else {
				M.printStackTrace("Error processing message "+msg, e);
			}
		}

		/**
		 * Reports the exception to the macro (or prints it), then closes the command.
		 */
		public void processException(Exception E){
			if( M.macro != null ){
				ErrorMessage msg = 
					new ErrorMessage("ERROR",0,E,M.macro,this);
				M.macro.processMessage(msg);
			} else { //print the exception
				M.printStackTrace(E);
			}
			//Then, handle the exception by itself.
			try {
				// close() runs in state 10; state -3 then ends the run loop, and failures during
				// close are ignored.
				state = 10;
				close();
				state = -3;
			} catch (Exception e){}
		}

		/*******************************************************************/
		/********************** Single Pass Methods ************************/
		/*******************************************************************/

		/**
		 * Runs the single pass module of a command.
		 */
		public void run(){
			runEnter();

			try{
				// The loop ends only on state 4 or -3; status -1 sleeps pollTime and status 8
				// sleeps 0.1 s to avoid busy polling.
				while( state != 4 &&
					   state != -3 )
				{
					int status;
					if( cmdParent == null ) {
						status = runSingle();
					} else {
						status = cmdParent.runSingle(this,state,setState);
					}
					if ( status == -1 ){
						Time.sleep(pollTime);
					} else
					if (status == 8 ){
						Time.sleep(0.1);
					}
				}
			} catch (Exception E){ processException(E); }

			// runExit() and checkout() run after processException() as well, so the registry entry
			// is always removed once runEnter reached it.
			runExit();
			checkout();
		}

		/**
		 * Performs the runEnter module of a command.
		 * Subclasses may override.
		 * State is set to 0 before the command is registered.
		 */
		protected void runEnter(){

			if( cmdParent != null ){
				cmdParent.runEnter(this);
			}

			if ( M.timer > 0 ) M.timer = System.currentTimeMillis();
			if ( M.verify != 0 ) verify();

			// State is set to 0 before registration, so a command found in the registry never
			// shows a stale state.
			state = 0;

			// Only support types P, H and M are registered; others skip /ID handling and the text
			// prep, but still read /STATE so that the first pass opens them.
			if( !putInRegistry() ){
				setState = MA.getSelectionIndex("/STATE",
					"Exit,Suspend,Wait,Init,Open,Process,Close,Done,"+
					"Start,Stop,Restart,Sleep,Finish,Abort,Pause,Resume",
					5,-4);
				return;
			}

			// An id cleared by setArgs (it contained '^') is read again from /ID here.
			if( id == null ) id = MA.getU("/ID");
			if( id.length() > 0 ){
				Object old = M.getRegistry().get( id );
				if ( old != null ){
					M.warning(
						"Duplicate entries for /ID="+id+" found in registry; "+
						"overriding "+old+" with "+this+". "+
						"This behavior is deprecated as of NeXtMidas 2.5.0 "+
						"and will be an ERROR in future releases."
					);
			   	}
				M.getRegistry().put(id,this);
			} else {
				// With an empty /ID the registry assigns an instance key from the name, and that
				// key is kept so runExit removes the same entry.
				id = M.getRegistry().putInstance(name,this);
			}

			if ( M.macro != null ){
				if ( M.macro.isTxt() ){
				M.macro.prepTxtCommand(this);
				}
			}

			// Parsed with offset -4, so "Exit" maps to -3 and "Start" to 5; 5 is the default, which
			// makes the first pass open the command.
			setState = MA.getSelectionIndex("/STATE",
				"Exit,Suspend,Wait,Init,Open,Process,Close,Done,"+
				"Start,Stop,Restart,Sleep,Finish,Abort,Pause,Resume",
				5,-4);

		}

		/**
		 * The single pass command. Returns the next state.
		 */
		public int runSingle(){
			int status = -1;
			// Piped commands follow the shared pipe mode: mode 1 yields status 8 (the run loop
			// sleeps 0.1 s), modes 0 and 5 yield 9; mode 2 lets normal processing run.
			if ( isPiped && M.pipeMode != 2 ){
				if ( M.pipeMode  == 1  ) status = 8;
				else
				if ( M.pipeMode == 5 ) status = 9;
				else
				if ( M.pipeMode == 0 ) status = 9;
			}

			// A pending setState wins over any pipe-derived status: queued messages are drained
			// first, then the requested state is consumed exactly once by resetting setState to 0.
			if ( setState != 0 ){
				if( cmdParent != null ) cmdParent.processMessages(this,-1);
				else processMessages(-1);
				status = setState;
				setState = 0;
			}
			else
			if ( status == -1 ){
				// Only state 2 does real work: one message is handled per pass, and process() runs
				// only when no message was handled and pipe mode is not 3.
				if ( state == 2 ){
					if( cmdParent != null ) {
						status = cmdParent.processMessages(this,1);
					}
					else {
						if( queue != null ) status = processMessages(1);
					}
					if ( status == -1 ){
					   if ( M.pipeMode != 3 ){
					   	// With an engine set, process() is called up to processReady() times,
					   	// stopping at the first nonzero status; the default processReady() returns
					   	// -1, so the loop body then never runs.
					   	if( engine != null ){
							int ready = processReady();
							for (int i=0; i<ready; ++i){
								status = process();
								if ( status != 0 ) break;
							}
						} else {
					   		status = process();
						}
					   }
				  	}

				  	if( gpw != null ) gpw.setProgress( getProgress() );
				  	if( gpr != null ) MR.put( gpr, getProgress() );

				} else
				if ( state == -2 ) {
					status = 8;
				} else
				if ( state == 0 ) {
					status = 8;
				}
			}

			//interrupt control.
			if( getInterrupt() ){
				int ni = M.terminal.getInterrupt();
				if( M.macro != null ){
					// Under a macro, an interrupt in pipe modes 1 to 4 falls through to switch the
					// pipe to mode 5 instead of stopping this command directly; any other mode
					// stops it with status 9.
					switch ( M.pipeMode ){
						case 2:
					  	case 3:
					  	case 1:
					  	case 4: {
							M.macro.setPipeMode(5);
							M.pipeMode = 5;
							break;
					  	}
					  	default: {
							status = 9;
					  	}
				  	}
			  	} else {
					M.terminal.setInterrupt(0);
					status = 9;
				}
				// A positive terminal interrupt adds a 250 ms pause after handling it.
				if( ni > 0 ) Time.sleep(0.250);
			}

			// Status 0 and -1 both mean no transition this pass, so they leave before the state
			// table below; the later check for 0 is therefore never reached.
			if ( status == 0 || status == -1 ) return status;
			if ( status == 0 ) {
				state = 0;
			} else
			if ( status == -2 ){
				state = -2;
			} else
			if ( status == 11 ){
				state = -2;
			} else
			if ( status == 12 ){
				state = 2;
			} else
			if ( status == 10 ){
				state = -3;
			} else
			if ( status == 7 ){
				// State 7 is set before restart() so close() runs with the Close state visible;
				// restart status 9 is deferred through setState, 10 ends the loop, anything else
				// resumes processing.
				state = 7;
				status = restart();
				if ( status == 9 ) setState = 9;
				else
			 	if ( status == 10 ) state = -3;
				else state = 2;
			} else
			if ( status == 5 ){
			  // In pipe mode 4 a piped command drops any messages queued before opening.
			  if (queue != null){
				if ( isPiped && M.pipeMode == 4 ){
					queue.clear(); //ourselves
			   	}
			  }
			  state = 1;

			  // Switches are read around open(): /MSGID before it, /GPW and /GPR after, so open()
			  // can set progressText first.
			  initSwitches();
			  status = open();
			  openSwitches();

			  if ( status == 9 ) setState = 9;
			  else
			  if ( status == 10 ) state = -3;
			  else state = 2;
			} else
			if ( status == 6 && state != 0 ){
				state = 7;
				close();
				state = 0;
			} else
			if ( status == 9 && setState == 0 ){
				if ( state != 0 ){
					state = 3;
					close();
				}
				state = 4;
			}

			return status;

		}

		/**
		 * Performs the runExit module of a command.
		 * Subclasses override if necessary.
		 * This does not call the checkout method.
		 */
		protected void runExit(){
			if( (M.verify&0x10) != 0 ) Shell.beep();
			if ( M.timer > 0 ){
				double sec =
				0.001*(System.currentTimeMillis() - M.timer);
				M.terminal.write("Command took "+ sec +" seconds\n");
			}
			if( putInRegistry() ) M.registry.remove(id);
			if( cmdParent != null ) cmdParent.runExit(this);
			if( gpw != null ) gpw.close();
		}

		/**
		 * Display the command line if necessary.
		 * In runEnter method of this class, the
		 * verify method is invoked if M.verify is nonzero.
		 */
		public void verify(){
			if ( M.verify == 0 ) return;
			if ( M.pipeMode == 4 ){
				if ( (M.verify&8) == 0 ) return;
			} else {
				if ( (M.verify&1) == 0 ) return;
			}

			M.terminal.writeln(MA.toString());

		}

		/*******************************************************************/
		/*********************** State Changing Methods ********************/
		/*******************************************************************/

		/**
		 * Returns the name of the given runtime state of a command.
		 */
		public static String stateToString(int state){
			return Parser.get("Exit,Suspend,Wait,Init,Open,Process,Close,Done,"+
			"Start,Stop,Restart,Sleep,Finish,Abort,Pause,Resume",state,-4);
		}

		/**
		 * Requests a state change; states below 5 are rejected with a warning.
		 */
		public void setState(int newState){
			// Values below 5 name runtime states that only the loop itself may enter.
			if ( newState >= 5 ){
				setState = newState;
			}
			else {
				M.warning("Cannot set state to "+stateToString(newState));
			}
		}

		public void setState(String newState){
			setState( Parser.find(
				"Exit,Suspend,Wait,Init,Open,Process,"+
				"Close,Done,Start,Stop,Restart,Sleep,"+
				"Finish,Abort,Pause,Resume",newState,0,
				-4
			));
		}

		public final boolean isStateChanged(){
			return (setState != 0);
		}

		/**
		 * Closes and reopens the command.
		 */
		public int restart(){
			state = 7;
			close();
			initSwitches();
			return open();
		}
		
		/*******************************************************************/
		/***********************    Miscellaneous      *********************/
		/*******************************************************************/

		public String toString(){
			return MA.toString();
		}

		public boolean isPipable(){
			return false;
		}

		public boolean thisIsMe(){
			return ( Thread.currentThread() == thread );
		}

		public void whoIsThis(String str){
			System.out.println(str+" "+Thread.currentThread().getName());
		}

		public void setPollTime(double pollTime){
			this.pollTime = pollTime;
		}

		public double getPollTime(){
			return pollTime;
		}

		public Args getArgs(){
			return MA;
		}

		public String getState(){
			return Parser.get("Exit,Suspend,Wait,Init,Open,Process,Close,Done,"+
			"Start,Stop,Restart,Sleep,Finish,Abort,Pause,Resume",state,-4);
		}

		/**
		 * If command is put in registry, this must return the same string used as the key in the registry.
		 * @return Command's ID or null
		 */
		public String getID(){
			return id;
		}

		protected Properties getProperties(){

			if ( properties == null ){
				try {
					properties = new Properties();
					String fn = M.io.name("CFG", name,"PROPERTIES", option );
					try (FileInputStream fs = new FileInputStream(fn)){
						properties.load(fs);
					}
				} catch ( Exception E ){}
			}

			// Returns a copy so callers cannot change the cached set; a missing file leaves it
			// empty.
			return (Properties)properties.clone();
		}

		protected Object getProperty(String key){

			if ( properties == null ){
				getProperties();
			}
			if ( properties == null ) return null;
			return properties.get(key);
		}

		/**
		 Returns the message queue of this command.
		 */
		public MessageQueue getMQ(){
			// MQ and queue are assigned together in checkin and are expected to stay identical.
			if (queue != MQ){
				Shell.warning(
					"ERROR: Command.MQ and Command.queue are out of synch."
			 	);
		   	}
		   	
			return MQ;

		}
		
		public CommandParent getCmdParent() {
			return cmdParent;
		}
		
		public void setCmdParent(CommandParent cmd) {
			 cmdParent = cmd;
		}
		
		public void setVerbose(boolean state){
			verbose = state;	
		}
		
		public boolean getVerbose(){
			return verbose;
		}
		
		public String getName(){
			return name;
		}
		
		void setCmdProcEngine(Object engine, Thread thread){
			this.engine = engine;
			this.thread = thread;
		}
		
		Object getCmdProcEngine(){
			return engine;
		}
		
		public int processReady(){
			return -1;	
		}
		
		/***** Private Stuff *****/
		
		private static final class ErrorMessage extends Message {
			ErrorMessage(String name, int tag, Object data, Object to, Object from){
				super(name, tag, data, to, from);
			}
		}
		
		private boolean putInRegistry() {
			return ( support == 'P' || support == 'H' || support == 'M' );
		}
		
		public boolean getInterrupt(){
			return 
			(M.terminal.getInterrupt() != 0) ||
			( isPiped && (M.pipeMode == 0) ) ||
			(setState == 9) ||
			(setState == 4) ||
			(setState == 10) || 
			(state == 9) ||
			(state == 4) ||
			(state == 10);
		}
		
		public void setProgressFeed(DataFile df, String title){
			progressDF = df;
			progressText = title;
		}
		
		public double getProgress(){
			DataFile df = progressDF;
			if( df == null ) return -2.0;
			// Example: seek 250 of size 1000 with progressMax 1.0 gives 0.25; -2.0 means no feed
			// is set.
			return progressMax*(df.seek()/df.getSize());
		}
		
		public void addProgressFeed(DataFile df){
			// The first feed added wins; later ones are ignored.
			if( progressDF == null ) progressDF = df;	
		}
		
}
