import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * The MIDlet as MicroEmulator starts it (org.microemu.app.Headless, which also sets up the device
 * that Image.createImage needs), on a socket to the chat server stand-in, and the server's pushes.
 */
public class MidletTest
{
	private static Form form;
	private static ByteArrayOutputStream printed = new ByteArrayOutputStream();
	
	@BeforeClass
	public static void startMidlet() throws Exception
	{
		StandIns.start();
		File jad = File.createTempFile("client", ".jad");
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Chat, , Client\nMIDlet-Name: Chat\nMIDlet-Vendor: Chat\nMIDlet-Version: 1.0\nConnect-Mode: 2\nCity: lobby\nUser: tester\n"
				+ "Http-Hosts: " + Client.httpHosts[0] + "\nSocket-Hosts: " + Client.socketHosts[0] + "\n");
		out.close();
		// System.out is captured so that waitFor can find the lines the client prints for pushes.
		System.setOut(new PrintStream(printed, true));
		Headless.main(new String[] { "--appclassloader", "system", "Client", "--propertiesjad", jad.getPath() });
		// Polls for the current Form for up to 100 × 50 ms = 5 s, since Headless starts the MIDlet
		// on its own thread.
		for (int i = 0; i < 100 && form == null; i++)
		{
			Thread.sleep(50);
			form = (Form) javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		
		assertNotNull(form);
		
		// Waits until the socket is open or onlineState has left 1, so the tests do not type
		// before the client is connected.
		while (Client.onlineState == 1 && ChatSocketThread.getOutputStream(Client.connectionThread) == null)
		{
			Thread.sleep(20);
		}
	}
	
	@AfterClass
	public static void stopStandIns()
	{
		StandIns.stop();
	}
	
	// waits until the Form's last item reads text
	private static void shows(String text) throws InterruptedException
	{
		String last = null;
		
		// Polls for up to 500 × 20 ms = 10 s; last stays null while the final item is not a
		// StringItem, such as the input field.
		for (int i = 0; i < 500 && !text.equals(last); i++)
		{
			Thread.sleep(20);
			last = form.get(form.size() - 1) instanceof StringItem ? ((StringItem) form.get(form.size() - 1)).getText() : null;
		}
		
		assertEquals(text, last);
	}
	
	private static void waitFor(String line) throws InterruptedException
	{
		for (int i = 0; i < 500 && printed.toString().indexOf(line) < 0; i++)
		{
			Thread.sleep(20);
		}
		
		assertTrue(line, printed.toString().indexOf(line) >= 0);
	}
	
	private static String file(byte[] data) throws Exception
	{
		File file = File.createTempFile("push", ".bin");
		java.nio.file.Files.write(file.toPath(), data);
		return file.getPath();
	}
	
	@Test
	public void typedLineComesBackOnTheScreenAndEmptySendAddsNothing() throws Exception
	{
		TextField input = (TextField) form.get(0);
		Command send = new Command("Send", Command.OK, 1);
		// An empty field must leave sendQueue untouched, and a filled one is cleared and echoed
		// back onto the screen.
		input.setString("");
		((CommandListener) MIDletBridge.getCurrentMIDlet()).commandAction(send, form);
		assertEquals(0, Client.sendQueue.size());
		input.setString("hello phone");
		((CommandListener) MIDletBridge.getCurrentMIDlet()).commandAction(send, form);
		assertEquals("", input.getString());
		shows("hello phone");
	}
	
	@Test
	public void binaryMessageShowsItsLength() throws Exception
	{
		StandIns.type("bytes 0102030405");
		shows("7 bytes");
	}
	
	@Test
	public void map() throws Exception
	{
		// A 3-byte file pushed as map "town" must set mapName and mapData and print its length.
		StandIns.type("map town " + file(new byte[] { 1, 2, 3 }));
		waitFor("pushed map town(3)");
		assertEquals("town", Client.mapName);
		assertEquals(3, Client.mapData.length);
	}
	
	@Test
	public void imageAndItsClear() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		// A 4×3 PNG is cached under "face"; "image X" then uses a one-character name, which must
		// empty the whole cache.
		StandIns.type("image face " + file(png.toByteArray()));
		
		for (int i = 0; i < 500 && Client.imageCache.get("face") == null; i++)
		{
			Thread.sleep(20);
		}
		
		assertEquals(4, ((javax.microedition.lcdui.Image) Client.imageCache.get("face")).getWidth());
		StandIns.type("image X");
		
		for (int i = 0; i < 500 && !Client.imageCache.isEmpty(); i++)
		{
			Thread.sleep(20);
		}
		
		assertTrue(Client.imageCache.isEmpty());
	}
	
	@Test
	public void channels() throws Exception
	{
		// cachedList is set beforehand so the test can see that a channels push resets it to null.
		ChannelTable.cachedList = new java.util.Vector();
		// Pushes two channels, id 5 with 1 byte and id 300 with 2 bytes, each stored under its
		// decimal id.
		StandIns.type("channels 5 " + file(new byte[] { 9 }) + " 300 " + file(new byte[] { 8, 8 }));
		waitFor("pushed ch 300");
		assertEquals(2, ((byte[]) ChannelTable.channels.get("300")).length);
		assertEquals(1, ((byte[]) ChannelTable.channels.get("5")).length);
		assertEquals(null, ChannelTable.cachedList);
	}
	
	@Test
	public void pilotMap() throws Exception
	{
		// W=3 and H=2 need 6 bytes: the 6-byte file keeps the name full, and the 5-byte file
		// prints null as its name.
		StandIns.type("pilot full 3 2 1 0 " + file(new byte[6]));
		waitFor("got pilot map full(6)");
		StandIns.type("pilot short 3 2 1 0 " + file(new byte[5]));
		waitFor("got pilot map null(5)");
	}
}
