/*
 * Runs the chat MIDlet. startApp reads the JAD properties into static settings, builds a one-field
 * form, starts the screen thread and then connects. Typed lines go onto sendQueue for
 * ChatSocketThread, and the screen thread appends whatever lands on receiveQueue to the form every
 * 150 ms, counting each pass in tick. The statics are shared by the UI, the screen loop and the
 * connection thread, so the hosts, user and gateway have to be set before connect is called.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class Client extends MIDlet implements CommandListener, Runnable
{
	public static int connectMode; // 0 HTTP through the gateway, 1 HTTP, 2 socket, 3 socket through the gateway
	public static String[] httpHosts;
	public static String[] socketHosts;
	public static String cityCode;
	public static String userId = "";
	public static String gateway = "10.0.0.172:80";
	
	public static ChatSocketThread connectionThread;
	public static int tick;
	public static int onlineState;
	public static int pendingState;
	public static int state;
	public static int cipherKey;
	public static int randomSeed;
	public static long packetSerial;
	public static Vector sendQueue = new Vector();
	public static Vector receiveQueue = new Vector();
	public static Vector headerHistory = new Vector();
	public static Hashtable imageCache = new Hashtable();
	public static String mapName;
	public static byte[] mapData;
	public static Profile profile = new Profile();
	
	private Form form;
	private TextField input;
	private Command sendCommand = new Command("Send", Command.OK, 1);
	private Command exitCommand = new Command("Exit", Command.EXIT, 2);
	private boolean running;
	
	protected final void startApp()
	{
		// startApp runs again after a pause; a form already built means setup is done, so it
		// returns without connecting a second time.
		if (form != null)
		{
			return;
		}
		
		// A missing or non-numeric Connect-Mode makes parseInt throw, so that property is
		// required; absent host lists stay null, and User and Gateway fall back to empty and the
		// built-in gateway.
		connectMode = Integer.parseInt(getAppProperty("Connect-Mode"));
		httpHosts = split(getAppProperty("Http-Hosts"));
		socketHosts = split(getAppProperty("Socket-Hosts"));
		userId = getAppProperty("User") == null ? "" : getAppProperty("User");
		gateway = getAppProperty("Gateway") == null ? gateway : getAppProperty("Gateway");
		profile.autoConnHosts = split(getAppProperty("Auto-Connect"));
		
		form = new Form("Chat");
		input = new TextField(null, "", 512, TextField.ANY);
		form.append(input);
		form.addCommand(sendCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
		
		// running is set before the thread starts so that its loop does not end at once.
		running = true;
		new Thread(this).start();
		connect(getAppProperty("City"));
	}
	
	protected final void pauseApp()
	{
	}
	
	protected final void destroyApp(boolean unconditional)
	{
		// Clearing running ends the screen loop after its current sleep.
		running = false;
		connectionThread = null;
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == exitCommand)
		{
			destroyApp(true);
			notifyDestroyed();
		}
		else if (input.getString().length() > 0)
		{
			// Only non-empty text is queued, and the field is then emptied so the same line is not
			// queued twice.
			sendQueue.addElement(input.getString());
			input.setString("");
		}
	}
	
	public final void run()
	{
		Object item;
		
		while (running)
		{
			tick++;
			
			// Each pass drains the whole queue, oldest first, so items reach the form in arrival
			// order.
			while (receiveQueue.size() > 0)
			{
				item = receiveQueue.elementAt(0);
				receiveQueue.removeElementAt(0);
				// Strings are shown as they are; any other item must be a byte array and is shown
				// only by its length.
				form.append(item instanceof String ? (String) item : ((byte[]) item).length + " bytes");
			}
			
			try
			{
				Thread.sleep(150);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	
	public static void connect(String city)
	{
		cityCode = city;
		// Sets onlineState to 1 and starts a new connection thread; the old reference is simply
		// replaced.
		onlineState = 1;
		profile.sessionActive = true;
		connectionThread = new ChatSocketThread();
		connectionThread.start();
	}
	
	/**
	 * Undoes chained XOR: each byte is XORed with the previous encoded byte, and the first with
	 * key. For example {0x41, 0x42} with key 0x03 gives 0x42 and then 0x42^0x41 = 0x03, in place.
	 */
	public static void decodePacket(byte[] data, byte key)
	{
		byte last;
		
		for (int i = 0; i < data.length; i++)
		{
			// The encoded byte is kept before it is overwritten, because it becomes the key for
			// the next byte.
			last = data[i];
			data[i] = (byte) (data[i] ^ key);
			key = last;
		}
	}
	
	public static void applyPendingState()
	{
		state = pendingState;
	}
	
	/**
	 * Splits on commas and trims each part. For example "a, b,,c" gives {"a","b","","c"}, an empty
	 * string gives {""}, and null gives null.
	 */
	private String[] split(String list)
	{
		if (list == null)
		{
			return null;
		}
		
		Vector parts = new Vector();
		int start = 0, end;
		
		while ((end = list.indexOf(',', start)) >= 0)
		{
			parts.addElement(list.substring(start, end).trim());
			start = end + 1;
		}
		
		// The text after the last comma, or the whole string if it has no comma, is always added.
		parts.addElement(list.substring(start).trim());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		
		return result;
	}
}
