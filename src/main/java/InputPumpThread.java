/**
 * Reads socket packets for its owner while the owner is current and its input stream is open. Each
 * packet opens with six header bytes, read in full; an all-zero header carries no body and is
 * skipped. The body length is bytes 4 and 5, little-endian, XORed with a fixed constant, and the
 * body is read until full. It is then decoded with header[4] and passed to processIncoming, its
 * first four header bytes go onto headerHistory, and retryCount and lastActiveTime are reset. A
 * short header ends the loop and closes input and socket; any exception goes to handleFailure.
 */
public final class InputPumpThread extends Thread
{
	public final ChatSocketThread owner;
	
	public InputPumpThread(ChatSocketThread value)
	{
		owner = value;
	}

	public final void run()
	{
		byte[] header = null;
		int c, l;
		
		try
		{
			ChatSocketThread.setReadPos(owner, 0);

			while (Client.connectionThread == owner && ChatSocketThread.getInputStream(owner) != null)
			{
				if (ChatSocketThread.getReadBuffer(owner) == null)
				{
					header = new byte[6];
					c = 0;

					// the six bytes may come in more than one read
					while (c < header.length && (l = ChatSocketThread.getInputStream(owner).read(header, c, header.length - c)) > 0)
					{
						c += l;
					}

					if (c != header.length)
					{
						System.out.println("header failed");
						break;
					}

					if (header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 0 && header[4] == 0 && header[5] == 0)
					{
						ChatSocketThread.setReadPos(owner, 0);
						continue;
					}
					else
					{
						c = (header[4] & 0xff) + ((header[5] & 0xff) << 8);
						c = c ^ 42405;

						ChatSocketThread.setReadBuffer(owner, new byte[c]);
						ChatSocketThread.setReadPos(owner, 0);
					}
				}

				if (ChatSocketThread.getReadPos(owner) < ChatSocketThread.getReadBuffer(owner).length)
				{
					do
					{
						if ((c = ChatSocketThread.getInputStream(owner).read(ChatSocketThread.getReadBuffer(owner), ChatSocketThread.getReadPos(owner),
								ChatSocketThread.getReadBuffer(owner).length - ChatSocketThread.getReadPos(owner))) == -1)
						{
							break; // EOF
						}

						ChatSocketThread.setReadPos(owner, ChatSocketThread.getReadPos(owner) + c);
					}
					while (ChatSocketThread.getReadPos(owner) < ChatSocketThread.getReadBuffer(owner).length);
				}

				if (ChatSocketThread.getReadPos(owner) >= ChatSocketThread.getReadBuffer(owner).length)
				{
					Client.decodePacket(ChatSocketThread.getReadBuffer(owner), header[4]);
					ChatSocketThread.feedIncoming(owner, ChatSocketThread.getReadBuffer(owner));

					byte[] sn = new byte[4];
					System.arraycopy(header, 0, sn, 0, sn.length);
					Client.headerHistory.addElement(sn);
					ChatSocketThread.retryCount = 0;
					ChatSocketThread.setLastActiveTime(Client.tick);
				}

				ChatSocketThread.setReadBuffer(owner, null);

				Thread.sleep(10);
			}

			if (ChatSocketThread.getInputStream(owner) != null)
			{
				ChatSocketThread.getInputStream(owner).close();
				ChatSocketThread.setInputStream(owner, null);
			}

			if (ChatSocketThread.getSocketConnection(owner) != null)
			{
				ChatSocketThread.getSocketConnection(owner).close();
				ChatSocketThread.setSocketConnection(owner, null);
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
			ChatSocketThread.handleError(owner, err);
		}
	}
}
