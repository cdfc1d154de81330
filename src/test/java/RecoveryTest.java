import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		ChatSocketThread.retryCount = 0;
	}
	
	@After
	public void stopStandIns()
	{
		StandIns.stop();
	}
	
	private static void chat(String line) throws Exception
	{
		Client.sendQueue.addElement(line);
		
		while (!StandIns.next().equals(line))
		{
		}
	}
	
	private static String nextText() throws Exception
	{
		Object item;
		
		while (!((item = StandIns.next()) instanceof String))
		{
		}
		
		return (String) item;
	}
	
	@Test
	public void deadHostBesideALiveOne() throws Exception
	{
		String dead = "127.0.0.1:" + StandIns.freePort();
		
		for (int mode = 1; mode <= 2; mode++)
		{
			Client.connectMode = mode;
			Client.httpHosts = new String[] { dead, dead, Client.httpHosts[Client.httpHosts.length - 1] };
			Client.socketHosts = new String[] { dead, dead, Client.socketHosts[Client.socketHosts.length - 1] };
			Client.connect("lobby");
			chat("through the live host " + mode);
		}
	}
	
	@Test
	public void stoppedServerWithoutAutoConnectInterrupts() throws Exception
	{
		Client.connectMode = 2;
		Client.profile.autoConnHosts = null;
		Client.connect("lobby");
		chat("before the stop");
		StandIns.server.destroy();
		assertTrue(nextText().endsWith("连接中断，退出程序。"));
		assertEquals(-1, Client.onlineState);
	}
	
	@Test
	public void stoppedServerWithAutoConnectTriesUpToItsLimit() throws Exception
	{
		Client.connectMode = 2;
		Client.profile.autoConnHosts = new String[] { "hall", "1", "2" };
		Client.connect("lobby");
		chat("before the stop");
		StandIns.server.destroy();
		
		int tried = 0;
		
		for (int i = 1; i <= 2; i++)
		{
			assertTrue(nextText().endsWith("准备启动自动连接"));
			assertEquals("<smg>第" + i + "次重新登陆", nextText());
			assertEquals("hall", Client.cityCode);
			assertTrue("waited between tries", i == 1 || Client.tick - tried >= 5);
			tried = Client.tick;
		}
		
		assertTrue(nextText().endsWith("准备启动自动连接"));
		assertTrue(nextText().startsWith("<pmg>登录次数已满"));
	}
	
	@Test
	public void serverEndsAnHttpSession() throws Exception
	{
		Client.connectMode = 1;
		Client.profile.autoConnHosts = null;
		Client.connect("lobby");
		chat("before the end");
		StandIns.type("end");
		assertTrue(nextText().endsWith("连接中断，退出程序。"));
		assertEquals(-1, Client.onlineState);
	}
}
