/*
 * Stand-in for the operator's WAP gateway, which can't be had here. It really forwards and answers
 * nothing on the target's behalf: a request with an X-Online-Host header goes to that host as it
 * came, and its reply comes back; "CONNECT host:port HTTP/1.1" is answered 200, then bytes are
 * piped both ways. A host it can't reach gets its own answer, 502.
 * Run: java stubs/Gateway.java [PORT] (default 8000, the Gateway setting in Client.jad)
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class Gateway
{
	public static void main(String[] args) throws IOException
	{
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8000, 16, InetAddress.getByName("127.0.0.1"));
		System.out.println("gateway stand-in: " + server.getLocalPort());
		
		while (true)
		{
			final Socket client = server.accept();
			new Thread(() -> forward(client)).start();
		}
	}
	
	private static void forward(Socket client)
	{
		try
		{
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
			{
				int c = in.read();
				
				if (c < 0)
				{
					client.close();
					return;
				}
				
				head.write(c);
			}
			
			String text = head.toString("ISO-8859-1");
			String target;
			
			if (text.startsWith("CONNECT "))
			{
				target = text.substring(8, text.indexOf(' ', 8));
			}
			else
			{
				int at = text.toLowerCase().indexOf("\r\nx-online-host:");
				target = text.substring(at + 16, text.indexOf("\r\n", at + 2)).trim();
			}
			
			System.out.println(text.substring(0, text.indexOf("\r\n")) + " -> " + target);
			Socket host = new Socket(target.substring(0, target.lastIndexOf(':')), Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)));
			
			if (text.startsWith("CONNECT "))
			{
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			}
			else
			{
				host.getOutputStream().write(head.toByteArray());
			}
			
			new Thread(() -> pipe(client, host)).start();
			pipe(host, client);
		}
		catch (Exception e)
		{
			System.out.println("gateway: " + e);
			
			try
			{
				client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes("ISO-8859-1"));
				client.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}
	
	// copies until either side ends, then closes both
	private static void pipe(Socket from, Socket to)
	{
		try
		{
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
		}
		catch (IOException e)
		{
		}
		
		try
		{
			from.close();
			to.close();
		}
		catch (IOException e)
		{
		}
	}
}
