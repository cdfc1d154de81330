/*
 * Stand-in for the chat server, which can't be had here: a plain chat room on this machine.
 * Every text line a client sends goes to every client it knows (each open socket, each HTTP user
 * that has polled), the sender included. Each line typed on its standard input goes to every
 * client too: plain text, or one of
 *   map NAME FILE | image NAME FILE | image X (a one-character name clears the images)
 *   channels CID FILE [CID FILE ...] | pilot NAME W H A0 A1 FILE | bytes HEX | end
 * Run: java stubs/ChatServer.java [HTTP_PORT [SOCKET_PORT]] (defaults 8080 and 8081, as in Client.jad)
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings("unchecked")
public final class ChatServer
{
	private static final int CIPHER_KEY = 0; // the client's cipherKey, which nothing changes
	
	private static Hashtable pending = new Hashtable(); // HTTP user -> ByteArrayOutputStream of items not yet polled
	private static Hashtable lastReplies = new Hashtable(); // HTTP user -> its last reply, for ?pos=
	private static Vector ending = new Vector(); // HTTP users whose next poll is told the session is over
	private static Vector sockets = new Vector(); // SocketClient
	
	public static void main(String[] args) throws Exception
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 16);
		http.createContext("/", ChatServer::poll);
		http.start();
		
		final ServerSocket server = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 8081, 16, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread(() ->
		{
			while (true)
			{
				try
				{
					new SocketClient(server.accept()).start();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
		
		System.out.println("chat server stand-in: http " + http.getAddress().getPort() + ", socket " + server.getLocalPort());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		
		while ((line = console.readLine()) != null)
		{
			try
			{
				if (line.equals("end"))
				{
					end();
				}
				else
				{
					broadcast(item(line));
				}
			}
			catch (Exception e)
			{
				System.out.println("not sent: " + e);
			}
		}
	}
	
	// POST /CITY/USER.jsp?sn=N with the client's packet, or ?pos=N for the rest of the last reply
	private static void poll(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String user = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
		String query = exchange.getRequestURI().getQuery();
		byte[] request = exchange.getRequestBody().readAllBytes();
		byte[] reply;
		
		synchronized (ChatServer.class)
		{
			if (ending.removeElement(user))
			{
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
				return;
			}
			
			if (query.startsWith("pos="))
			{
				reply = (byte[]) lastReplies.get(user);
				int pos = Math.min(Integer.parseInt(query.substring(4)), reply.length - 2);
				reply = java.util.Arrays.copyOfRange(reply, pos + 2, reply.length);
			}
			else
			{
				if (pending.get(user) == null)
				{
					pending.put(user, new ByteArrayOutputStream());
				}
				
				if (request.length >= 2)
				{
					int key = (CIPHER_KEY + Integer.parseInt(query.substring(3))) & 0xffff;
					int length = ((request[0] & 0xff) | (request[1] & 0xff) << 8) ^ key;
					receivedLines(unchain(request, 2, Math.min(length, request.length - 2), request[0]));
				}
				
				ByteArrayOutputStream items = (ByteArrayOutputStream) pending.get(user);
				int length = items.size() ^ CIPHER_KEY;
				reply = new byte[items.size() + 2];
				reply[0] = (byte) length;
				reply[1] = (byte) (length >> 8);
				System.arraycopy(items.toByteArray(), 0, reply, 2, items.size());
				chain(reply, 2, reply[0]);
				items.reset();
				lastReplies.put(user, reply);
			}
		}
		
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}
	
	private static synchronized void broadcast(byte[] item)
	{
		for (Enumeration e = pending.elements(); e.hasMoreElements(); )
		{
			((ByteArrayOutputStream) e.nextElement()).write(item, 0, item.length);
		}
		
		for (int i = 0; i < sockets.size(); i++)
		{
			((SocketClient) sockets.elementAt(i)).send(item);
		}
	}
	
	private static synchronized void end() throws IOException
	{
		for (Enumeration e = pending.keys(); e.hasMoreElements(); )
		{
			ending.addElement(e.nextElement());
		}
		
		while (sockets.size() > 0)
		{
			((SocketClient) sockets.elementAt(0)).socket.close();
			sockets.removeElementAt(0);
		}
	}
	
	// each line of a client's decoded body goes out as a text item
	private static void receivedLines(byte[] body)
	{
		int start = 0;
		
		for (int i = 0; i < body.length; i++)
		{
			if (body[i] == '\n')
			{
				byte[] line = java.util.Arrays.copyOfRange(body, start, i + 1);
				System.out.println("line: " + new String(line, 0, line.length - 1, java.nio.charset.StandardCharsets.UTF_8));
				broadcast(line);
				start = i + 1;
			}
		}
	}
	
	// each byte XORed with the encrypted byte before it, the first with key
	private static void chain(byte[] data, int from, byte key)
	{
		for (int i = from; i < data.length; i++)
		{
			data[i] = key = (byte) (data[i] ^ key);
		}
	}
	
	private static byte[] unchain(byte[] data, int from, int length, byte key)
	{
		byte[] plain = new byte[length];
		
		for (int i = 0; i < length; i++)
		{
			plain[i] = (byte) (data[from + i] ^ key);
			key = data[from + i];
		}
		
		return plain;
	}
	
	// a console line as the item the client's processIncoming reads
	private static byte[] item(String line) throws IOException
	{
		String[] w = line.split(" ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int type = w[0].equals("map") ? 127 : w[0].equals("image") ? 126 : w[0].equals("channels") ? 125 : w[0].equals("pilot") ? 124 : 0;
		
		if (w[0].equals("bytes"))
		{
			byte[] data = java.util.HexFormat.of().parseHex(w[1]);
			out.write(data.length >> 8);
			out.write(data.length);
			out.write(data);
		}
		else if (type == 0)
		{
			out.write((line + "\n").getBytes("UTF-8"));
		}
		else
		{
			out.write(0);
			out.write(0);
			out.write(type);
			
			if (type == 125)
			{
				out.write(w.length / 2);
				
				for (int i = 1; i + 1 < w.length; i += 2)
				{
					byte[] value = Files.readAllBytes(Paths.get(w[i + 1]));
					writeShort(out, value.length);
					writeShort(out, Integer.parseInt(w[i]));
					out.write(value);
				}
			}
			else
			{
				out.write(w[1].getBytes("UTF-8"));
				out.write(0);
				
				if (type == 124)
				{
					writeShort(out, Integer.parseInt(w[2]));
					writeShort(out, Integer.parseInt(w[3]));
					out.write(Integer.parseInt(w[4]));
					out.write(Integer.parseInt(w[5]));
				}
				
				if (w.length > 2)
				{
					byte[] data = Files.readAllBytes(Paths.get(w[w.length - 1]));
					writeShort(out, data.length);
					out.write(data);
				}
			}
		}
		
		return out.toByteArray();
	}
	
	private static void writeShort(OutputStream out, int value) throws IOException
	{
		out.write(value);
		out.write(value >> 8);
	}
	
	// one socket client: CONNECT line, handshake, then client frames in and server frames out
	private static final class SocketClient extends Thread
	{
		final Socket socket;
		private int serial;
		
		SocketClient(Socket socket)
		{
			this.socket = socket;
		}
		
		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				String city = readLine(in);
				byte[] hello = readLine(in).getBytes("ISO-8859-1"); // 0x80 ^ xx|rr 0x80 kawa
				String user = hello[2] == 'r' ? readLine(in) : "";
				
				if (hello[2] == 'r')
				{
					in.readFully(new byte[4]); // the last serial the client saw
				}
				
				System.out.println("socket client " + user + " in " + city.substring(8));
				sockets.addElement(this);
				byte[] header = new byte[6];
				int seed = 0;
				
				while (true)
				{
					in.readFully(header);
					seed = seed * 214013 + 2531011;
					int r = (header[0] + ((seed & 0xf0000) >>> 16)) & 15;
					int v = (header[4] & 0xff) | (header[5] & 0xff) << 8;
					byte[] body = new byte[((v << r) | (v >>> (16 - r))) & 0xffff];
					in.readFully(body);
					receivedLines(unchain(body, 0, body.length, header[4]));
				}
			}
			catch (IOException e)
			{
				System.out.println("socket client gone: " + e);
			}
			
			sockets.removeElement(this);
		}
		
		synchronized void send(byte[] item)
		{
			byte[] frame = new byte[item.length + 6];
			serial++;
			frame[0] = (byte) (serial >> 24);
			frame[1] = (byte) (serial >> 16);
			frame[2] = (byte) (serial >> 8);
			frame[3] = (byte) serial;
			frame[4] = (byte) (item.length ^ 42405);
			frame[5] = (byte) ((item.length ^ 42405) >> 8);
			System.arraycopy(item, 0, frame, 6, item.length);
			chain(frame, 6, frame[4]);
			
			try
			{
				socket.getOutputStream().write(frame);
			}
			catch (IOException e)
			{
				System.out.println("not sent: " + e);
			}
		}
		
		private static String readLine(DataInputStream in) throws IOException
		{
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			
			while ((c = in.readUnsignedByte()) != '\n')
			{
				line.write(c);
			}
			
			return line.toString("ISO-8859-1");
		}
	}
}
