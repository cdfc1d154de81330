/*
 * Runs one connection to the chat server on its own thread, either as a polling HTTP exchange or
 * as a persistent socket served by separate pump threads. In HTTP modes (connectMode below 2) it
 * posts queued outgoing lines and reads a length-prefixed reply, resuming a reply that broke off
 * with a ?pos= request. It then decodes the reply and spreads its text lines, raw packets, maps,
 * images and channel data into Client state. In socket modes it tries each host in turn, sends a
 * city line and a handshake, then hands the streams to an input pump, an output pump and a
 * watchdog. Client.connectionThread marks the live instance: the loops of httpLoop, the watchdog
 * and both pumps stop once it is replaced, and failures go through handleFailure. The static
 * lastSendTime, lastActiveTime, retryCount and loginRetries are shared by all instances.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

public final class ChatSocketThread extends Thread
{
	/**
	 * Stream connection of the socket modes; the pump threads close and clear it through the
	 * static accessors, so it may already be null when closeStreams runs.
	 */
	private StreamConnection socketConnection;
	private InputStream inputStream;
	private OutputStream outputStream;
	
	/**
	 * Body of the packet being received, allocated at the length taken from its header and null
	 * between packets; readPos counts the bytes already filled, and a ?pos= resume continues from
	 * it.
	 */
	private byte[] readBuffer;	
	private int readPos = 0;
	
	/**
	 * Host index the search began at; the socket loop in run stops when hostIndex wraps back to
	 * it.
	 */
	private int startIndex;
	private int hostIndex;
	/**
	 * Tick of the last send, shared by every instance: HTTP polls again after 13 ticks, the output
	 * pump after more than 20, and retryLogin waits from it.
	 */
	private static int lastSendTime;

	private int state; // status of the HTTP loop; below 10 it moves on to the next host, otherwise it gives up
	/**
	 * Last HTTP body built; it is kept while state is non-zero, so a failed post is sent again
	 * unchanged to the next host rather than taking more lines off the queue.
	 */
	private byte[] sendPacket;
	/**
	 * Set by readChunk to "?pos=N" when a reply ends early; while set, the next request asks for
	 * the rest of that reply instead of posting, and it returns to null once the buffer is full.
	 */
	private String queryParam;
	/**
	 * Body length decoded from the two-byte reply header; readChunk reads until readPos reaches
	 * it.
	 */
	private int expectedLength;
	
	/**
	 * Consecutive socket restarts or watchdog nudges; the input pump resets it to 0 on each
	 * complete packet, and at 5 handleFailure stops starting new socket threads.
	 */
	public static int retryCount;
	/**
	 * Tick of the last traffic counted as activity; the watchdog acts once it is more than 600
	 * ticks old.
	 */
	private static int lastActiveTime;
	/**
	 * Automatic re-logins made so far, compared with the limit in autoConnHosts[2].
	 */
	private static int loginRetries;
	
	/**
	 * The first host comes from the clock modulo the host count, e.g. 3 hosts and a time of 1004
	 * ms start at host 2. HTTP modes stay in httpLoop; socket modes try each host once and return
	 * as soon as one connects.
	 */
	public final void run()
	{
		if (Client.connectMode < 2)
		{
			hostIndex = (int) (System.currentTimeMillis() % Client.httpHosts.length);
			startIndex = hostIndex;
			httpLoop();
		}
		else
		{
			hostIndex = (int) (System.currentTimeMillis() % Client.socketHosts.length);
			startIndex = hostIndex;
			do
			{
				if (connectSocket())
				{
					new OutputPumpThread(this).start();
					new InputPumpThread(this).start();
					
					// watchdog for a connection that has gone silent
					new Thread()
					{
						public final void run()
						{
							try
							{
								while (Client.connectionThread == ChatSocketThread.this)
								{
									// After more than 600 silent ticks the timer restarts; while
									// online, pendingState 610 is applied up to five times before
									// the connection is handed to handleFailure, and a received
									// packet resets that count.
									if (Client.tick - ChatSocketThread.getLastActiveTime() > 600)
									{
										ChatSocketThread.setLastActiveTime(Client.tick);
										if (Client.onlineState > 0)
										{
											if (ChatSocketThread.retryCount < 5)
											{
												Client.pendingState = 610;
												Client.applyPendingState();
												ChatSocketThread.retryCount++;
											}
											else
											{
												ChatSocketThread.handleError(ChatSocketThread.this, null);
											}
										}
									}
									
									Thread.sleep(10);
								}
							}
							catch (Exception err)
							{
								err.printStackTrace();
								ChatSocketThread.handleError(ChatSocketThread.this, err);
							}
						}
					}.start();
					
					// The pumps and the watchdog now hold the connection, so this thread ends
					// here.
					return;
				}
				
				// Wraps to 0; e.g. with 3 hosts starting at 1 the order is 1, 2, 0, and the loop
				// stops on returning to 1.
				hostIndex++;
				if (hostIndex > Client.socketHosts.length - 1)
				{
					hostIndex = 0;
				}
			}
			while (hostIndex != startIndex);

			// With retryCount at 5, handleFailure starts no further socket thread and goes on to
			// auto-login or to giving up.
			retryCount = 5;
			handleFailure();
		}
	}

	/**
	 * Each pass of hostLoop talks to one host and keeps polling it while this thread is current;
	 * an exception ends the pass, and the next host is tried only while state stays below 10. Even
	 * connectMode values go through the gateway and name the real host in X-Online-Host, while odd
	 * ones open the host directly. Every exit ends in handleFailure.
	 */
	private void httpLoop()
	{
		String city;
		HttpConnection httpConnection = null;
		int i;
		byte b = 0;
		String host;
		
hostLoop:
		while (true)
		{
			city = Client.cityCode;
			
			// Only the part before the first '#' goes into the URL; e.g. "ab#2" becomes "ab".
			if (city.indexOf('#') >= 0)
			{
				city = city.substring(0, city.indexOf('#'));
			}

			host = Client.httpHosts[hostIndex];
			
			String gatewayUri = "http://" + Client.gateway + "/" + city;
			String hostUri = "http://" + host + "/" + city;
			httpConnection = null;
			b = 0;
			
			try
			{
				while (Client.connectionThread == this)
				{
					// Resume: the same reply is requested again from readPos with no body, and
					// readChunk keeps filling readBuffer where it stopped; a 204 reply ends
					// polling for good.
					if (queryParam != null)
					{
						if (Client.connectMode % 2 == 0)
						{
							httpConnection = (HttpConnection) Connector.open(gatewayUri + "/" + Client.userId + ".jsp" + queryParam, Connector.READ_WRITE, true);
							httpConnection.setRequestProperty("X-Online-Host", host);
						}
						else
						{
							httpConnection = (HttpConnection) Connector.open(hostUri + "/" + Client.userId + ".jsp" + queryParam, Connector.READ_WRITE, true);
						}

						setPostHeaders(httpConnection);

						if ((i = httpConnection.getResponseCode()) < HttpConnection.HTTP_MULT_CHOICE)
						{
							if (i == HttpConnection.HTTP_NO_CONTENT)
							{
								state = HttpConnection.HTTP_NO_CONTENT;
								break;
							}

							inputStream = httpConnection.openDataInputStream();
							readChunk(inputStream);
						}
					}
					else if (Client.tick - lastSendTime >= 13 || Client.sendQueue.size() > 0)
					{
						lastSendTime = Client.tick;
							
						if (Client.connectMode % 2 == 0)
						{
							httpConnection = (HttpConnection) Connector.open(gatewayUri + "/" + Client.userId + ".jsp" + "?sn=" + Client.packetSerial, Connector.READ_WRITE, true);
							httpConnection.setRequestProperty("X-Online-Host", host);
						}
						else
						{
							httpConnection = (HttpConnection) Connector.open(hostUri + "/" + Client.userId + ".jsp" + "?sn=" + Client.packetSerial, Connector.READ_WRITE, true);
							System.out.println("server = " + hostUri + "/" + Client.userId + ".jsp" + "?sn=" + Client.packetSerial);
						}

						setPostHeaders(httpConnection);

						// Building a packet takes lines off the queue, so a new one is built only
						// after a clean exchange; after a failure the saved packet is sent again.
						if (state == 0 || sendPacket == null)
						{
							sendPacket = buildSendPacket();
						}
							
						httpConnection.setRequestProperty("Content-Length", "" + sendPacket.length);

						outputStream = httpConnection.openDataOutputStream();
						outputStream.write(sendPacket);
						outputStream.close();
						outputStream = null;
							
						// 204 raises state above 10, so after this pass no other host is tried.
						if ((i = httpConnection.getResponseCode()) == HttpConnection.HTTP_NO_CONTENT)
						{
							state = HttpConnection.HTTP_NO_CONTENT;
							break;
						}

						// An error status drops this reply, and the inner loop carries on with the
						// same host.
						if (i >= HttpConnection.HTTP_MULT_CHOICE)
						{
							httpConnection.close();
							continue;
						}
						
						inputStream = httpConnection.openDataInputStream();
						
						// The reply opens with a little-endian length XORed with cipherKey; e.g.
						// bytes 0x10 0x00 with key 0 give 16. The first byte stays in b for
						// decodePacket.
						b = (byte) inputStream.read();
						i = b & 0xff;
						i += (inputStream.read() & 0xff) << 8;
						
						i = i ^ Client.cipherKey;
						
						// With no key yet, one particular value starting with '<' is not taken as
						// a packet: lastSendTime -100 makes the next pass poll at once, and state
						// 1 keeps the same packet for it.
						if (Client.cipherKey == 0 && b == '<' && i == 16188)
						{
							lastSendTime = -100;
							state = 1;
							inputStream.close();
							httpConnection.close();
							
							continue;
						}
					
						// This value sets state 11, which ends polling and, being 10 or more,
						// gives up on all hosts.
						if (i == 65535)
						{
							state = 11;
							break;
						}
						
						expectedLength = i;
						
						// readChunk may stop short and set queryParam; the partial buffer then
						// waits for the resume branch.
						readBuffer = new byte[i];
						readPos = 0;
						readChunk(inputStream);
					}
					
					// Only a complete body is decoded, with the first header byte, and dispatched;
					// processIncoming then advances packetSerial.
					if (readBuffer != null && queryParam == null)
					{
						Client.decodePacket(readBuffer, b);
						
						processIncoming(readBuffer);
						readBuffer = null;
						readPos = 0;
					}
					
					if (outputStream != null)
					{
						outputStream.close();
						outputStream = null;
					}
					
					if (inputStream != null)
					{
						inputStream.close();
						inputStream = null;
					}
					
					// Closing a used connection marks a clean exchange and resets state, so error
					// counts build up only across failures with no success between them.
					if (httpConnection != null)
					{
						httpConnection.close();
						httpConnection = null;
						state = 0;
					}
					
					Thread.sleep(150);
				}
				
				// a replaced thread stops without trying the next host
				if (Client.connectionThread != this)
				{
					state = 100;
					break hostLoop;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				state++; 
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
				state += 12;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				state = 13;
			}
			finally
			{
				// Closes whatever this pass left open; close errors are ignored, so the move to
				// the next host still happens.
				try
				{
					if (inputStream != null)
					{
						inputStream.close();
						inputStream = null;
					}
				}
				catch (Exception error)
				{
				}
				
				try
				{
					if (outputStream != null)
					{
						outputStream.close();
						outputStream = null;
					}
				}
				catch (Exception error)
				{
				}
				
				try
				{
					if (httpConnection != null)
					{
						httpConnection.close();
					}
				}
				catch (Exception error)
				{
				}
			}

			// Next host, wrapping to 0; the outer loop goes on only while state is below 10.
			hostIndex++;

			if (hostIndex == Client.httpHosts.length)
			{
				hostIndex = 0;
			}
			
			if (state < 10)
			{
				continue;
			}

			break;
		}
		
		handleFailure();
	}
	
	/**
	 * Body: two length bytes, then queued lines each ending in '\n', up to 512 bytes. The first
	 * line that does not fit stops the packet and stays queued, and sentCount limits it to lines
	 * queued at the start; an empty queue yields just the length bytes. The length is XORed with
	 * cipherKey + packetSerial, and each body byte is XORed with the previous output byte,
	 * starting from the low length byte. E.g. "hi\n" with key and serial 0 gives header 03 00 and
	 * body 6B 02 08.
	 */
	private static byte[] buildSendPacket() throws Exception
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int i, msgLength, sentCount;
		byte[] data;
		String msg;
		
		byteArrayOutputStream.write(0);
		byteArrayOutputStream.write(0);
		
		sentCount = Client.sendQueue.size();
		
		while (sentCount > 0 && Client.sendQueue.size() > 0)
		{
			data = (msg = (String) Client.sendQueue.elementAt(0)).getBytes("UTF-8");
			
			if (byteArrayOutputStream.size() + data.length > 512)
			{
				break;
			}
			
			byteArrayOutputStream.write(data);
			byteArrayOutputStream.write('\n');
			
			System.out.println("send: " + msg);
			Client.sendQueue.removeElementAt(0);
			
			sentCount--;
		}
		
		data = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		
		msgLength = data.length - 2;
		msgLength = msgLength ^ (Client.cipherKey + (int) Client.packetSerial);
		
		data[0] = (byte) (msgLength & 0xff);
		data[1] = (byte) ((msgLength >> 8) & 0xff);
				
		msgLength = data[0];
		
		for (i = 2; i < data.length; i++)
		{
			data[i] = (byte) (data[i] ^ msgLength);
			msgLength = data[i];
		}
		
		lastSendTime = Client.tick;
		
		return data;
	}

	/**
	 * Reads at most 128 bytes per call until expectedLength; e.g. 300 expected and end of stream
	 * after 200 leave queryParam "?pos=200" for a resume. A full buffer clears queryParam, and the
	 * bytes held so far are returned.
	 */
	private int readChunk(InputStream inputStream) throws IOException
	{
		int c;
		
		while (readPos < expectedLength)
		{
			c = expectedLength - readPos;
			c = c > 128 ? 128 : c;
			c = inputStream.read(readBuffer, readPos, c);
			
			if (c >= 0)
			{
				readPos += c;
			}
			else
			{
				queryParam = "?pos=" + readPos;
				break;
			}
		}
		
		if (readPos >= readBuffer.length)
		{
			queryParam = null;
		}
		
		return readPos;
	}
	
	/**
	 * Every request is a POST with a binary body that asks for the connection to close after the
	 * reply and for no caching.
	 */
	private static void setPostHeaders(HttpConnection connection) throws IOException
	{
		connection.setRequestMethod(HttpConnection.POST);
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Pragma", "no-cache");
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("accept", "*/*");
	}
	
	/**
	 * Mode 3 reaches the chosen host through an HTTP CONNECT sent to the gateway; other socket
	 * modes open the host directly. The city line and the handshake follow. On any error the
	 * streams are closed and false is returned, so run moves on to the next host.
	 */
	private boolean connectSocket()
	{
		String city;
		
		try
		{
			if (Client.connectMode == 3)
			{
				socketConnection = (StreamConnection) Connector.open("socket://" + 
						Client.gateway);
				outputStream = socketConnection.openOutputStream();
				inputStream = socketConnection.openInputStream();

				String request = "CONNECT " + Client.socketHosts[hostIndex] + " HTTP/1.1\r\n\r\n";
				outputStream.write(request.getBytes());
				outputStream.flush();
				
				byte[] answer;
				int l, start;
				
				start = Client.tick;
				
				// a gateway that closes or stays silent is given up after the watchdog's 600 ticks
				while ((l = inputStream.available()) <= 0)
				{
					if (Client.tick - start > 600)
					{
						throw new IOException("no answer to CONNECT");
					}
					
					Thread.sleep(50);
				}
				
				answer = new byte[l];
				// The gateway's answer is read only to take it off the stream; its content is not
				// checked.
				inputStream.read(answer);
			}
			else
			{
				System.out.println("proxy " + Client.socketHosts[hostIndex]);
				socketConnection = (StreamConnection) Connector.open("socket://" + Client.socketHosts[hostIndex]);
				outputStream = socketConnection.openOutputStream();
				inputStream = socketConnection.openInputStream();
			}
			
			city = Client.cityCode;
			
			if (city.indexOf('#') >= 0)
			{
				city = city.substring(0, city.indexOf('#'));
			}
			
			System.out.println("city " + city);
			
			city = "CONNECT " + city + "\n";
			outputStream.write(city.getBytes());
			outputStream.flush();
			
			// buildEncryptedPacket advances randomSeed once per packet, so each connection starts
			// that sequence from 0.
			Client.randomSeed = 0;
			outputStream.write(buildHandshake());
			outputStream.flush();
			
			return true;
		}
		catch (Exception err)
		{
			err.printStackTrace();
			closeStreams();
			return false;
		}
	}

	/**
	 * headerHistory is cut to its latest entry, or seeded with a fresh four-byte array when empty;
	 * the input pump appends the first four header bytes of each received packet, so the entry
	 * sent here is the last header seen. The fixed opening bytes differ only on whether userId has
	 * at least two characters, and only then are the user id line and that header added.
	 */
	private static byte[] buildHandshake() throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream;
		byte[] data;

		if (Client.headerHistory.size() == 0)
		{
			data = new byte[4];
			Client.headerHistory.addElement(data);
		}
		
		while (Client.headerHistory.size() > 1)
		{
			Client.headerHistory.removeElementAt(0);
		}

		byteArrayOutputStream = new ByteArrayOutputStream();

		byteArrayOutputStream.write(-128);
		byteArrayOutputStream.write(94);
		
		if (Client.userId.length() < 2)
		{
			byteArrayOutputStream.write(120);
			byteArrayOutputStream.write(120);
		}
		else
		{
			byteArrayOutputStream.write(114);
			byteArrayOutputStream.write(114);
		}
		
		byteArrayOutputStream.write(-128);
		byteArrayOutputStream.write("kawa".getBytes());
		byteArrayOutputStream.write('\n');
		
		if (Client.userId.length() > 1)
		{
			byteArrayOutputStream.write(Client.userId.getBytes());
			byteArrayOutputStream.write('\n');
			byteArrayOutputStream.write((byte[]) Client.headerHistory.firstElement());
		}

		data = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();

		return data;
	}
	
	/**
	 * Always marks the session inactive and closes streams, but acts further only for the current
	 * thread: socket modes restart up to 5 times, then auto-login runs if autoConnHosts is set;
	 * otherwise onlineState becomes -1 and an exit prompt is queued.
	 */
	private void handleFailure()
	{
		Client.profile.sessionActive = false;
		
		closeStreams();
		
		if (Client.connectionThread == this)
		{
			if (retryCount < 5 && Client.connectMode > 1)
			{
				retryCount++;
				System.out.println("socketFail " + retryCount);
				Client.connectionThread = new ChatSocketThread();
				Client.connectionThread.start();
			}
			else if (Client.profile.autoConnHosts != null)
			{
				Client.receiveQueue.addElement("<pmg(c:[]确定|[\033<quitgame]退出)>准备启动自动连接");
				retryLogin();
			}
			else
			{
				Client.onlineState = -1;
				Client.connectionThread = null;
				Client.receiveQueue.addElement("<pmg(c:[\033<quitgame]确定|)>连接中断，退出程序。");
			}
		}
	}

	/**
	 * autoConnHosts gives the argument for Client.connect [0], a wait in seconds [1] and the retry
	 * limit [2]. The wait becomes seconds * 1000 / 150 ticks, e.g. 30 s gives 200, counted from
	 * lastSendTime; an unparsable [1] skips it, while an unparsable [2] throws out of this method.
	 * Once the limit is reached it clears the send queue, queues a notice and returns true.
	 */
	private static boolean retryLogin()
	{
		int maxRetries = Integer.parseInt(Client.profile.autoConnHosts[2]);
		
		if (loginRetries >= maxRetries)
		{
			Client.sendQueue.removeAllElements();
			Client.receiveQueue.addElement("<pmg>登录次数已满，请电话联系客服，确认当前此服此线是否正在维护，或者确认本机的网络连接是否正常。");
			return true;
		}
		
		int wait;
		
		try
		{
			wait = Integer.parseInt(Client.profile.autoConnHosts[1]) * 1000 / 150;
			
			while (Client.tick - lastSendTime < wait)
			{
				Thread.sleep(150);
			}
		}
		catch (Exception e)
		{
		}
		
		Client.receiveQueue.addElement("<smg>第" + (loginRetries + 1) + "次重新登陆");
		lastSendTime = Client.tick;
		Client.connectionThread = null;
		Client.connect(Client.profile.autoConnHosts[0]);
		loginRetries++;
		
		return false;
	}
	
	private void closeStreams()
	{
		try
		{
			if (socketConnection != null)
			{
				socketConnection.close();
				socketConnection = null;
			}

			if (outputStream != null)
			{
				outputStream.close();
				outputStream = null;
			}

			if (inputStream != null)
			{
				inputStream.close();
				inputStream = null;
			}
		}
		catch (Exception error)
		{
		}
	}

	/**
	 * Socket packet: the four bytes of the last received header, two length bytes, then queued
	 * lines under the same 512-byte and sentCount rules as buildSendPacket. A result of only six
	 * zero bytes is not sent, and null is returned.
	 */
	private static byte[] buildEncryptedPacket() throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data;
		int i, l, sentCount;

		while (Client.headerHistory.size() > 1)
		{
			Client.headerHistory.removeElementAt(0);
		}
		
		data = (byte[]) Client.headerHistory.firstElement();
		byteArrayOutputStream.write(data);
		
		byteArrayOutputStream.write(0); // lo
		byteArrayOutputStream.write(0); // hi
		
		sentCount = Client.sendQueue.size();
		
		while (sentCount > 0 && Client.sendQueue.size() > 0)
		{
			String s;
			data = (s = (String) Client.sendQueue.elementAt(0)).getBytes("UTF-8");
			
			if (byteArrayOutputStream.size() + data.length > 512)
			{
				break;
			}
			
			byteArrayOutputStream.write(data);
			byteArrayOutputStream.write('\n');
			
			System.out.println("send: " + s);
			Client.sendQueue.removeElementAt(0);
			
			sentCount--;
		}
		
		data = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();

		if (data.length == 6 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0 && data[4] == 0 && data[5] == 0)
		{
			lastSendTime = Client.tick;
			
			return null; // nothing to send
		}
		
		// randomSeed takes one linear congruential step per packet; its bits 16-19 plus data[0],
		// masked to 0-15, set a 16-bit rotate-right of the body length. E.g. data[0] 0 and seed 0:
		// the seed becomes 2531011, the shift is 6, and a 3-byte body stores 0x0C00 as 00 0C.
		Client.randomSeed = Client.randomSeed * 214013 + 2531011;
		
		i = (data[0] + ((Client.randomSeed & 0xf0000) >>> 16)) & 0xf;
				
		i = (l = data.length - 6) >>> i | l << (16 - i);
		
		data[4] = (byte) (i & 0xff);
		data[5] = (byte) ((i >> 8) & 0xff);
		
		// The body is XOR-chained from data[4], each output byte keying the next.
		l = data[4];
		
		for (i = 6; i < data.length; i++)
		{
			data[i] = (byte) (data[i] ^ l);
			l = data[i];
		}

		lastSendTime = Client.tick;
		
		return data;
	}
	
	/**
	 * Walks one decoded body record by record. A record whose first byte is outside 0..8 is a text
	 * line up to '\n'; it is queued only when that byte is above 8 or from -64 to -17 (UTF-8 lead
	 * bytes 0xC0-0xEF), with characters below 10 removed and the result trimmed. Otherwise a third
	 * byte of 124 to 127 picks a parser that starts after it and returns the next position, and
	 * any other record is queued whole as bytes, sized by its big-endian first two bytes plus 2,
	 * e.g. 00 05 gives 7.
	 */
	private void processIncoming(byte[] data)
	{
		byte[] b;
		int i, j, l, pos;
		String msg;
		StringBuffer buffer;
		
		for (pos = 0; pos < data.length - 2; )
		{
			if (data[pos] < 0 || data[pos] > 8)
			{
				for (i = pos; i < data.length; i++)
				{
					if (data[i] == '\n')
					{
						if (data[pos] <= -17 && data[pos] >= -64 || data[pos] > 8)
						{
							b = new byte[i - pos];
							System.arraycopy(data, pos, b, 0, b.length);
							
							try
							{
								msg = new String(b, "UTF-8");
							}
							catch (Exception err)
							{
								msg = new String(b);
							}
							
							for (buffer = new StringBuffer(msg), j = 0; j < buffer.length(); )
							{
								if (buffer.charAt(j) < 10)
								{
									buffer.deleteCharAt(j);
								}
								else
								{
									j++;
								}
							}
							
							msg = buffer.toString();
							System.out.println("received:" + msg);
							Client.receiveQueue.addElement(msg.trim());
						}
						
						pos = i + 1;
						break;
					}
				}
				
				// A line with no '\n' ends the walk, and its bytes are dropped.
				if (i >= data.length)
				{
					break;
				}
				
				continue;
			}
			
			if (data[pos + 2] == 127)
			{
				pos = parseMap(data, pos + 3);
				continue;
			}
			
			if (data[pos + 2] == 126)
			{
				pos = parseImage(data, pos + 3);
				continue;
			}
			
			if (data[pos + 2] == 125)
			{
				pos = parseChannels(data, pos + 3);
				continue;
			}
			
			if (data[pos + 2] == 124)
			{
				pos = parsePilotMap(data, pos + 3);
				continue;
			}
			
			l = data[pos] * 256 + (data[pos + 1] & 0xff) + 2;
			
			// A record running past the buffer end stops the walk.
			if (pos + l > readBuffer.length)
			{
				break;
			}
			
			b = new byte[l];
			System.arraycopy(data, pos, b, 0, l);
			
			Client.receiveQueue.addElement(b);
			pos += l;
		}
		
		// packetSerial counts processed bodies; the HTTP path sends it as sn and mixes it into the
		// length key.
		Client.packetSerial++;
	}
	
	/**
	 * Record: zero-terminated name, two-byte little-endian length, then that many bytes of image
	 * data, stored in imageCache under the name. A name of exactly one byte instead clears the
	 * cache and skips its terminator. Returns the position after the record, or input.length when
	 * the record is cut short.
	 */
	private static int parseImage(byte[] input, int offset)
	{
		int i, j;
		String fileName = null;
		
		for (i = offset; i < input.length && input[i] != 0; i++) // strlen
		{
		}
		
		if (i == offset + 1)
		{
			Client.imageCache.clear();
			i++;
		}
		else
		{
			if (i + 3 > input.length)
			{
				return input.length;
			}
			
			byte[] temp = new byte[i - offset];
			System.arraycopy(input, offset, temp, 0, temp.length);
			fileName = new String(temp);
			j = (input[i + 1] & 0xff) + ((input[i + 2] & 0xff) << 8);
			
			if (j > input.length - i - 3)
			{
				return input.length;
			}
			
			Client.imageCache.put(fileName,
					Image.createImage(input, i + 3, j));
			i = i + 3 + j;
		}
		
		return i;
	}
	
	/**
	 * Same layout as an image record; the name goes to Client.mapName and the data is copied into
	 * Client.mapData, and a cut-short record returns input.length.
	 */
	private static int parseMap(byte[] input, int offset)
	{
		int i;
		
		for (i = offset; i < input.length && input[i] != 0; i++) // strlen
		{
		}
		
		if (i + 3 > input.length)
		{
			return input.length;
		}
		
		byte[] temp = new byte[i - offset];
		System.arraycopy(input, offset, temp, 0, temp.length);
		Client.mapName = new String(temp);
		
		temp = new byte[(input[i + 1] & 0xff) + ((input[i + 2] & 0xff) << 8)];
		
		if (temp.length > input.length - i - 3)
		{
			return input.length;
		}
		
		System.arraycopy(input, i + 3, temp, 0, temp.length);
		Client.mapData = temp;
		
		System.out.println("pushed map " + Client.mapName + "(" + temp.length + ")");
		
		return i + 3 + temp.length;
	}

	/**
	 * One count byte, then per channel a two-byte value length, a two-byte id and the value, all
	 * little-endian; the id as a decimal string is the ChannelTable key, e.g. 03 00 05 00 and
	 * three bytes store key "5". A count of zero or below stores nothing, and after the entries
	 * cachedList is cleared.
	 */
	private static int parseChannels(byte[] input, int offset)
	{
		int i, j, l, num;
		String key;
		byte[] value;
		
		if (offset >= input.length)
		{
			return input.length;
		}
		
		for (num = input[offset], i = offset + 1, j = 0; j < num; j++)
		{
			if (i + 4 > input.length)
			{
				i = input.length;
				break;
			}
			
			l = (input[i] & 0xff) + ((input[i + 1] & 0xff) << 8); // length of value
			
			if (l > input.length - i - 4)
			{
				i = input.length;
				break;
			}
			
			key = "" + ((input[i + 2] & 0xff) + ((input[i + 3] & 0xff) << 8)); // cid as key
	
			value = new byte[l];
			System.arraycopy(input, i + 4, value, 0, value.length);
			i += 4 + value.length;
			
			ChannelTable.store(key, value);
			
			System.out.println("pushed ch " + key);
		}

		ChannelTable.cachedList = null;
		
		return i;
	}

	/**
	 * Zero-terminated name, then width, height, two attribute bytes and a data length, each 16-bit
	 * value little-endian, then the data passed to Menu.load with the width and height; a failed
	 * load drops the Menu. Returns the position after the data, or input.length when the record is
	 * cut short.
	 */
	private static int parsePilotMap(byte[] input, int offset)
	{
		int i, j, w, h;
		byte[] temp;
		Menu pilotMap;
		
		pilotMap = new Menu();
		
		for (i = offset; i < input.length && input[i] != 0; i++) // strlen
		{
		}
		
		byte[] nameBytes = new byte[i - offset];
		System.arraycopy(input, offset, nameBytes, 0, nameBytes.length);
		pilotMap.name = new String(nameBytes);
		
		i++;
		
		if (i + 8 > input.length)
		{
			return input.length;
		}
		
		w = (input[i] & 0xff) + ((input[i + 1] & 0xff) << 8);
		h = (input[i + 2] & 0xff) + ((input[i + 3] & 0xff) << 8);
		pilotMap.attributes = new byte[2];
		pilotMap.attributes[0] = input[i + 4];
		pilotMap.attributes[1] = input[i + 5];
		
		j = (input[i + 6] & 0xff) + ((input[i + 7] & 0xff) << 8);
		
		if (j > input.length - i - 8)
		{
			return input.length;
		}
		
		temp = new byte[j];
		System.arraycopy(input, i + 8, temp, 0, temp.length);
		
		if (!pilotMap.load(temp, w, h))
		{
			pilotMap = null;
		}
		
		System.out.println("got pilot map " + (pilotMap != null ? pilotMap.name : null) + "(" + temp.length + ")");
		
		return i + 8 + temp.length;
	}
	
	/**
	 * These static accessors let the pump threads and the watchdog reach one instance's streams,
	 * buffer and read position.
	 */
	public static OutputStream getOutputStream(ChatSocketThread thread)
	{
		return thread.outputStream;
	}
	
	public static int getLastSendTime()
	{
		return lastSendTime;
	}
	
	/**
	 * Builds the next socket packet from the shared send queue; null means there is nothing to
	 * send.
	 */
	public static byte[] nextSendPacket(ChatSocketThread thread) throws IOException
	{
		return buildEncryptedPacket();
	}
	
	public static void setLastActiveTime(int lastActiveTime)
	{
		ChatSocketThread.lastActiveTime = lastActiveTime;
	}

	public static void setOutputStream(ChatSocketThread thread, OutputStream outputStream)
	{
		thread.outputStream = outputStream;
	}

	public static StreamConnection getSocketConnection(ChatSocketThread thread)
	{
		return thread.socketConnection;
	}

	public static void setSocketConnection(ChatSocketThread thread, StreamConnection streamConnection)
	{
		thread.socketConnection = streamConnection;
	}

	/**
	 * Pump and watchdog errors end up in handleFailure.
	 */
	public static void handleError(ChatSocketThread thread, Exception error)
	{
		thread.handleFailure();
	}

	public static int getLastActiveTime()
	{
		return ChatSocketThread.lastActiveTime;
	}

	public static void setReadPos(ChatSocketThread thread, int readPos)
	{
		thread.readPos = readPos;
	}

	public static InputStream getInputStream(ChatSocketThread thread)
	{
		return thread.inputStream;
	}

	public static byte[] getReadBuffer(ChatSocketThread thread)
	{
		return thread.readBuffer;
	}

	public static void setReadBuffer(ChatSocketThread thread, byte[] buffer)
	{
		thread.readBuffer = buffer;
	}

	public static int getReadPos(ChatSocketThread thread)
	{
		return thread.readPos;
	}

	public static void feedIncoming(ChatSocketThread thread, byte[] buffer)
	{
		thread.processIncoming(buffer);
	}

	public static void setInputStream(ChatSocketThread thread, InputStream inputStream)
	{
		thread.inputStream = inputStream;
	}
}
