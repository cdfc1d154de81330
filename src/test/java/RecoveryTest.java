/*
 * Checks how the client gives up or reconnects on failures: unreachable hosts, a gateway that
 * never answers, a server process that is killed, and a session the server ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * The failure paths against the stand-ins, each started anew for a test and stopped by it where
 * the test says.
 */
public class RecoveryTest
{
	@Before
	public void startStandIns() throws Exception
	{
		StandIns.start();
		Client.userId = "tester";
		Client.receiveQueue.removeAllElements();
		// retryCount is static, so it is reset to keep the earlier tests' retries from counting
		// here.
		ChatSocketThread.retryCount = 0;
	}
	
	@After
	public void stopStandIns()
	{
		StandIns.stop();
	}
	
	private static void online(int mode, String[] autoConnect) throws Exception
	{
		Client.connectMode = mode;
		Client.profile.autoConnHosts = autoConnect;
		Client.connect("lobby");
		chat("online");
	}
	
	private static void chat(String line) throws Exception
	{
		Client.sendQueue.addElement(line);
		
		while (!StandIns.next().equals(line))
		{
		}
	}
	
	@Test
	public void deadHostBesideALiveOne() throws Exception
	{
		// dead is a port that was just freed, so nothing listens there, while unopenable has a
		// non-numeric port.
		String dead = "127.0.0.1:" + StandIns.freePort();
		String unopenable = "127.0.0.1:80a";
		
		for (int mode = 1; mode <= 2; mode++)
		{
			Client.connectMode = mode;
			Client.httpHosts = new String[] { unopenable, dead, Client.httpHosts[Client.httpHosts.length - 1] };
			Client.socketHosts = new String[] { unopenable, dead, Client.socketHosts[Client.socketHosts.length - 1] };
			
			// the first host is chosen by the clock: start on the one that can't be opened
			while (System.currentTimeMillis() % 3 != 0)
			{
			}
			
			Client.connect("lobby");
			chat("through the live host " + mode);
		}
	}
	
	@Test
	public void gatewayThatNeverAnswersTheTunnelIsGivenUp() throws Exception
	{
		ServerSocket silent = new ServerSocket(0);
		// Mode 3 goes through a gateway that accepts the connection but never replies to the
		// tunnel request.
		Client.connectMode = 3;
		Client.gateway = "127.0.0.1:" + silent.getLocalPort();
		Client.profile.autoConnHosts = null;
		Client.connect("lobby");
		Thread.sleep(500);
		// Moves tick 600 ahead so the client stops waiting without real time passing.
		Client.tick += 600;
		StandIns.interrupted();
		silent.close();
	}
	
	@Test
	public void stoppedServerWithoutAutoConnectInterrupts() throws Exception
	{
		online(2, null);
		// Killing the server process drops the open socket.
		StandIns.server.destroy();
		StandIns.interrupted();
	}
	
	@Test
	public void stoppedServerWithAutoConnectTriesUpToItsLimit() throws Exception
	{
		// Auto-connect to city "hall" waiting 1 second, for at most 2 tries: two retry messages
		// are expected, then a final one when the limit is reached.
		online(2, new String[] { "hall", "1", "2" });
		StandIns.server.destroy();
		
		int tried = 0;
		
		for (int i = 1; i <= 2; i++)
		{
			assertTrue(((String) StandIns.next()).endsWith("准备启动自动连接"));
			assertEquals("<smg>第" + i + "次重新登陆", StandIns.next());
			assertEquals("hall", Client.cityCode);
			// At least 5 ticks must pass between the first and second tries.
			assertTrue("waited between tries", i == 1 || Client.tick - tried >= 5);
			tried = Client.tick;
		}
		
		assertTrue(((String) StandIns.next()).endsWith("准备启动自动连接"));
		assertTrue(((String) StandIns.next()).startsWith("<pmg>登录次数已满"));
	}
	
	@Test
	public void serverEndsAnHttpSession() throws Exception
	{
		online(1, null);
		StandIns.type("end");
		StandIns.interrupted();
	}
}
