import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChatTest
{
	@BeforeClass
	public static void startStandIns() throws Exception
	{
		StandIns.start();
		Client.userId = "tester";
	}
	
	@AfterClass
	public static void stopStandIns()
	{
		StandIns.stop();
	}
	
	private static void chat(int mode) throws Exception
	{
		Client.connectMode = mode;
		Client.receiveQueue.removeAllElements();
		// Each mode connects afresh with a new connection thread; the old reference is dropped at
		// the end of chat.
		Client.connect("lobby#2");
		Client.sendQueue.addElement("hello in mode " + mode);
		
		Object item;
		
		while (!(item = StandIns.next()).equals("hello in mode " + mode))
		{
		}
		
		Client.connectionThread = null;
	}
	
	@Test
	public void httpThroughGateway() throws Exception
	{
		chat(0);
	}
	
	@Test
	public void httpDirect() throws Exception
	{
		chat(1);
	}
	
	@Test
	public void socketDirect() throws Exception
	{
		chat(2);
	}
	
	@Test
	public void socketThroughGateway() throws Exception
	{
		chat(3);
	}
	
	@Test
	public void decodePacketUndoesTheSocketEncoder() throws Exception
	{
		// A last-seen header is queued first, because nextSendPacket reads from headerHistory.
		Client.headerHistory.addElement(new byte[] { 0, 0, 0, 7 });
		Client.sendQueue.addElement("ab");
		byte[] packet = ChatSocketThread.nextSendPacket(null);
		byte[] body = new byte[packet.length - 6];
		System.arraycopy(packet, 6, body, 0, body.length);
		// The body starts after the 6-byte header and is keyed by header byte 4; it must decode to
		// the queued line plus a newline.
		Client.decodePacket(body, packet[4]);
		assertArrayEquals("ab\n".getBytes(), body);
	}
}
