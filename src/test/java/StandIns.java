import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;

import org.junit.Assert;

/*
 * Starts the stand-ins of stubs/ on free loopback ports as a user does (java stubs/NAME.java PORTS),
 * and waits on the client's receiveQueue the way its screen does, moving Client.tick forward.
 */
final class StandIns
{
	static int httpPort, socketPort, gatewayPort;
	static Process server, gateway;
	
	static void start() throws Exception
	{
		httpPort = freePort();
		socketPort = freePort();
		gatewayPort = freePort();
		server = launch("ChatServer", httpPort + " " + socketPort);
		gateway = launch("Gateway", "" + gatewayPort);
		Client.gateway = "127.0.0.1:" + gatewayPort;
		Client.httpHosts = new String[] { "127.0.0.1:" + httpPort };
		Client.socketHosts = new String[] { "127.0.0.1:" + socketPort };
	}
	
	static void stop()
	{
		Client.connectionThread = null;
		server.destroy();
		gateway.destroy();
	}
	
	// a line on the chat server stand-in's console
	static void type(String line) throws IOException
	{
		OutputStream console = server.getOutputStream();
		console.write((line + "\n").getBytes("UTF-8"));
		console.flush();
	}
	
	static int freePort() throws IOException
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
	
	private static Process launch(String name, String ports) throws Exception
	{
		Process process = new ProcessBuilder((System.getProperty("java.home") + "/bin/java stubs/" + name + ".java " + ports).split(" ")).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String line;
		
		while ((line = out.readLine()) != null && line.indexOf("stand-in") < 0)
		{
		}
		
		Assert.assertNotNull(name + " did not start", line);
		new Thread(() ->
		{
			try
			{
				for (String l; (l = out.readLine()) != null; System.err.println("[" + name + "] " + l))
				{
				}
			}
			catch (IOException e)
			{
			}
		}).start();
		return process;
	}
	
	// the next item on receiveQueue, ticking as the screen's thread does
	static Object next() throws InterruptedException
	{
		for (int i = 0; i < 1000 && Client.receiveQueue.isEmpty(); i++)
		{
			Client.tick++;
			Thread.sleep(20);
		}
		
		Assert.assertFalse("nothing received", Client.receiveQueue.isEmpty());
		Object item = Client.receiveQueue.elementAt(0);
		Client.receiveQueue.removeElementAt(0);
		return item;
	}
	
	// the failure path without auto-connect: its message, and offline
	static void interrupted() throws InterruptedException
	{
		Assert.assertTrue(((String) next()).endsWith("连接中断，退出程序。"));
		Assert.assertEquals(-1, Client.onlineState);
	}
}
