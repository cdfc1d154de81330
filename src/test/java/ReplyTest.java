/*
 * Feeds the client's HTTP loop and socket reader crafted replies from a FakeServer, or from a bare
 * ServerSocket, and checks how they are handled: resending, resuming, ending, retrying, header
 * assembly and body parsing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * Replies as the client's HTTP loop and socket watchdog read them, from a server of the tests' own.
 */
public class ReplyTest
{
	private FakeServer server;
	
	@Before
	public void connect() throws Exception
	{
		// Each test gets a new FakeServer, and socketHosts points at the same host for the socket
		// tests.
		server = new FakeServer();
		Client.connectMode = 1;
		Client.httpHosts = new String[] { server.host() };
		Client.socketHosts = Client.httpHosts;
		Client.userId = "u";
		Client.receiveQueue.removeAllElements();
		ChatSocketThread.retryCount = 0;
	}
	
	@After
	public void disconnect() throws Exception
	{
		Client.connectionThread = null;
		server.server.close();
	}
	
	@Test
	public void gatewayPageIsAnsweredBySendingAgain() throws Exception
	{
		// The first reply is a WML page instead of a message, so the client must send the
		// identical request line and body again, then read "back".
		server.replies.addElement(FakeServer.http("<?xml version=\"1.0\"?><wml/>".getBytes()));
		server.replies.addElement(FakeServer.message("back\n".getBytes()));
		Client.connect("lobby");
		Client.sendQueue.addElement("out");
		assertEquals("back", StandIns.next());
		assertEquals(server.requestLines.elementAt(0), server.requestLines.elementAt(1));
		byte[] body = (byte[]) server.bodies.elementAt(1);
		assertArrayEquals((byte[]) server.bodies.elementAt(0), body);
		byte[] lines = Arrays.copyOfRange(body, 2, body.length);
		// Byte 0 of the request body serves as both the low length byte and the key for the
		// chained lines after the 2 length bytes.
		Client.decodePacket(lines, body[0]);
		assertEquals("out\n", new String(lines));
	}
	
	@Test
	public void cutReplyIsResumedFromWhereItStopped() throws Exception
	{
		byte[] whole = FakeServer.message("resumed line\n".getBytes());
		// The cut falls 8 bytes before the end. With the 19-byte HTTP head and 2 length bytes,
		// "resumed line\n" gives 34 bytes, so cut is 26 and the resume request must carry
		// pos=26-21=5, the body bytes already read.
		int cut = whole.length - 8;
		server.replies.addElement(Arrays.copyOf(whole, cut));
		server.replies.addElement(FakeServer.http(Arrays.copyOfRange(whole, cut, whole.length)));
		Client.connect("lobby");
		Client.sendQueue.addElement("x");
		assertEquals("resumed line", StandIns.next());
		assertTrue(((String) server.requestLines.elementAt(1)).indexOf("/lobby/u.jsp?pos=" + (cut - 21) + " ") > 0);
	}
	
	@Test
	public void lengthFFFFEndsTheSession() throws Exception
	{
		// A length of 0xFFFF (bytes -1, -1) must end the session.
		server.replies.addElement(FakeServer.http(new byte[] { -1, -1 }));
		Client.connect("lobby");
		Client.sendQueue.addElement("x");
		StandIns.interrupted();
	}
	
	@Test
	public void silentSocketGetsState610FiveTimesThenFails() throws Exception
	{
		Client.connectMode = 2;
		Client.connect("lobby");
		// Setting the last-active time to the current tick makes each 601-tick jump count as one
		// silent period.
		ChatSocketThread.setLastActiveTime(Client.tick);
		
		for (int i = 1; i <= 5; i++)
		{
			// Each jump must raise retryCount by one and set state 610, and the sixth jump must
			// give up with the interrupt message.
			Client.tick += 601;
			
			for (int wait = 0; wait < 100 && ChatSocketThread.retryCount < i; wait++)
			{
				Thread.sleep(20);
			}
			
			assertEquals(i, ChatSocketThread.retryCount);
			assertEquals(610, Client.state);
		}
		
		Client.tick += 601;
		StandIns.interrupted();
	}
	
	@Test
	public void socketHeaderInTwoPartsIsRead() throws Exception
	{
		ServerSocket socketServer = new ServerSocket(0);
		Client.connectMode = 2;
		Client.socketHosts = new String[] { "127.0.0.1:" + socketServer.getLocalPort() };
		Client.connect("lobby");
		Socket socket = socketServer.accept();
		byte[] body = "in two parts\n".getBytes();
		byte[] packet = new byte[6 + body.length];
		// The body length XOR 42405 goes little-endian into bytes 4 and 5, and the body is chained
		// from byte 4.
		packet[4] = (byte) (body.length ^ 42405);
		packet[5] = (byte) ((body.length ^ 42405) >> 8);
		
		for (int i = 0; i < body.length; i++)
		{
			packet[i + 6] = (byte) (body[i] ^ packet[i == 0 ? 4 : i + 5]);
		}
		
		// The first 3 bytes are sent alone, then the rest after 200 ms, so the 6-byte header
		// arrives in two reads.
		socket.getOutputStream().write(packet, 0, 3);
		Thread.sleep(200);
		socket.getOutputStream().write(packet, 3, packet.length - 3);
		assertEquals("in two parts", StandIns.next());
		socket.close();
		socketServer.close();
	}
	
	@Test
	public void textLinesKeepUtf8LeadsAndDropOthers() throws Exception
	{
		// The line with 2-byte é sequences arrives intact, the line starting with a 4-byte
		// sequence is dropped, and "plain" still follows.
		server.replies.addElement(FakeServer.message("\u00e9t\u00e9\n\ud83d\ude00 dropped\nplain\n".getBytes("UTF-8")));
		Client.connect("lobby");
		Client.sendQueue.addElement("x");
		assertEquals("\u00e9t\u00e9", StandIns.next());
		assertEquals("plain", StandIns.next());
	}
	
	@Test
	public void itemRunningPastTheBodyEndsTheParse() throws Exception
	{
		// A map item whose length is 50 (little-endian 50, 0) but which has only 2 bytes left must
		// stop the parse, and the next reply must still arrive.
		server.replies.addElement(FakeServer.message(new byte[] { 0, 0, 127, 'm', 0, 50, 0, 1, 2 }));
		server.replies.addElement(FakeServer.message("next\n".getBytes()));
		Client.connect("lobby");
		Client.sendQueue.addElement("x");
		assertEquals("next", StandIns.next());
	}
	
	@Test
	public void twoItemsInOneBodyBothArrive() throws Exception
	{
		Client.imageCache.put("old", "image");
		// "image X" (0, 0, 126, 'X', 0) followed by a map "m" of 2 bytes {7, 8}; both must be
		// applied, which empties the cache that was seeded with "old".
		server.replies.addElement(FakeServer.message(new byte[] { 0, 0, 126, 'X', 0, 0, 0, 127, 'm', 0, 2, 0, 7, 8 }));
		Client.connect("lobby");
		Client.sendQueue.addElement("x");
		
		for (int i = 0; i < 500 && Client.mapData == null; i++)
		{
			// tick is advanced while waiting, as the screen loop would do, in case the client
			// paces its work by it.
			Client.tick++;
			Thread.sleep(20);
		}
		
		assertArrayEquals(new byte[] { 7, 8 }, Client.mapData);
		assertTrue(Client.imageCache.isEmpty());
	}
}
