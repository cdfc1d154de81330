import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/*
 * A loopback server of the tests' own, for replies the chat server stand-in never gives: each HTTP
 * request is recorded and answered with the next queued raw reply (an empty message when none is
 * queued); a socket client, which never ends a request head, gets silence.
 */
final class FakeServer extends Thread
{
	final ServerSocket server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
	final Vector replies = new Vector();
	final Vector requestLines = new Vector();
	final Vector bodies = new Vector();
	
	FakeServer() throws IOException
	{
		setDaemon(true);
		start();
	}
	
	String host()
	{
		return "127.0.0.1:" + server.getLocalPort();
	}
	
	// a whole HTTP reply with the message body: 2 bytes length, then the body chained from the first
	static byte[] message(byte[] body)
	{
		byte[] data = new byte[body.length + 2];
		data[0] = (byte) body.length;
		data[1] = (byte) (body.length >> 8);
		
		for (int i = 0; i < body.length; i++)
		{
			data[i + 2] = (byte) (body[i] ^ data[i == 0 ? 0 : i + 1]);
		}
		
		return http(data);
	}
	
	static byte[] http(byte[] content)
	{
		byte[] head = "HTTP/1.0 200 OK\r\n\r\n".getBytes();
		byte[] data = new byte[head.length + content.length];
		System.arraycopy(head, 0, data, 0, head.length);
		System.arraycopy(content, 0, data, head.length, content.length);
		return data;
	}
	
	public void run()
	{
		while (true)
		{
			try
			{
				final Socket client = server.accept();
				new Thread(() -> answer(client)).start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}
	
	private void answer(Socket client)
	{
		try
		{
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
			{
				head.write(in.read());
			}
			
			String text = head.toString("ISO-8859-1").toLowerCase();
			int at = text.indexOf("content-length:");
			byte[] body = new byte[at < 0 ? 0 : Integer.parseInt(text.substring(at + 15, text.indexOf('\r', at)).trim())];
			new java.io.DataInputStream(in).readFully(body);
			byte[] reply = replies.isEmpty() ? message(new byte[0]) : (byte[]) replies.remove(0);
			requestLines.addElement(text.substring(0, text.indexOf('\r')));
			bodies.addElement(body);
			client.getOutputStream().write(reply);
			client.close();
		}
		catch (IOException e)
		{
		}
	}
}
