/**
 * Writes its owner's socket packets every 10 ms while the owner is current and has an output
 * stream, whenever lines are queued or more than 20 ticks have passed since the last send; a null
 * from nextSendPacket writes nothing. Only packets longer than six bytes count as activity. On
 * exit it closes the stream and socket; exceptions go to handleFailure.
 */
public final class OutputPumpThread extends Thread {
	public final ChatSocketThread owner;

	public OutputPumpThread(ChatSocketThread value) {
		owner = value;
	}

	public final void run() {
		try {
			while (Client.connectionThread == owner
					&& ChatSocketThread.getOutputStream(owner) != null) {
				if (Client.sendQueue.size() > 0
						|| (Client.tick - ChatSocketThread.getLastSendTime()) > 20) {
					byte[] packet;

					if ((packet = ChatSocketThread.nextSendPacket(owner)) != null) {
						ChatSocketThread.getOutputStream(owner).write(packet);
						ChatSocketThread.getOutputStream(owner).flush();

						if (packet.length > 6) {
							ChatSocketThread.setLastActiveTime(Client.tick);
						}
					}
				}

				Thread.sleep(10);
			}

			if (ChatSocketThread.getOutputStream(owner) != null) {
				ChatSocketThread.getOutputStream(owner).close();
				ChatSocketThread.setOutputStream(owner, null);
			}

			if (ChatSocketThread.getSocketConnection(owner) == null) {
				return;
			}

			ChatSocketThread.getSocketConnection(owner).close();
			ChatSocketThread.setSocketConnection(owner, null);
		} catch (Exception err) {
			err.printStackTrace();
			ChatSocketThread.handleError(owner, err);
		}
	}
}
