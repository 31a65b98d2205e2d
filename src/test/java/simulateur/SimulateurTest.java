/*
 * Each test builds its own AppletSimulateur, except the first, which goes through Main. The
 * helpers reach the applet's private widgets by reflection and act through the Swing event thread,
 * as input would. A loopback socket plays the client: frame reads the simulator's 3-byte messages
 * up to the end message 80 8080, and send writes hex messages back. Connection attempts, frame
 * searches and status polls stop after a fixed count.
 */
package simulateur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Drives the simulator as its user does: the window, Start Server with a client on loopback, the
 * hex field and the map. Needs a display (xvfb-run).
 */
public class SimulateurTest
{
  /**
   * Reads a private field of AppletSimulateur by name. The unchecked cast takes the type the
   * caller assigns to, so a wrong type fails only at the call site, with ClassCastException.
   */
  @SuppressWarnings("unchecked")
  private static <T> T field(AppletSimulateur applet, String name) throws Exception
  {
    Field f = AppletSimulateur.class.getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(applet);
  }

  private static AppletSimulateur newApplet()
  {
    AppletSimulateur applet = new AppletSimulateur();
    applet.init();
    // The link test expects this 100 at code 50 of the first frame.
    applet.interleaves.setText("100");
    return applet;
  }

  private static String trace(AppletSimulateur applet) throws Exception
  {
    // A Thread is a Runnable with an empty run. Waiting for it on the event thread makes every
    // task queued before it run first, including the pending MesTraces writes.
    SwingUtilities.invokeAndWait(new Thread());
    return ((JTextArea) field(applet, "messagesTrace")).getText();
  }

  /** Presses Start Server; the window answers, with the button disabled, until a client connects. */
  private static Socket connect(AppletSimulateur applet, String port, int clientPort) throws Exception
  {
    ((JTextField) field(applet, "portField")).setText(port);
    final JButton start = field(applet, "connectButton");
    // The click is posted, not run here, so the test thread goes on to connect the client whatever
    // the click does.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        start.doClick();
      }
    });
    FutureTask<Boolean> enabled = new FutureTask<Boolean>(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return start.isEnabled();
      }
    });
    // Posted after the click, this check runs only once the click's handler has returned. If the
    // event thread stays busy for 5 s, answered stays null and the final assertion fails.
    SwingUtilities.invokeLater(enabled);
    Boolean answered = null;
    try
    {
      answered = enabled.get(5, TimeUnit.SECONDS);
    }
    catch (TimeoutException e)
    {
    }
    Socket client = null;
    // Up to 51 attempts 100 ms apart, about 5 s, are made for the server socket to open; the 51st
    // failure is rethrown.
    for (int i = 0; client == null; i++)
    {
      try
      {
        client = new Socket("127.0.0.1", clientPort);
      }
      catch (java.io.IOException e)
      {
        if (i == 50)
          throw e;
        Thread.sleep(100);
      }
    }
    assertEquals(Boolean.FALSE, answered);
    return client;
  }

  /** One frame, code to unsigned data, up to the end message. */
  private static Map<Integer, Integer> frame(DataInputStream in) throws Exception
  {
    Map<Integer, Integer> f = new HashMap<Integer, Integer>();
    while (true)
    {
      // Both values are masked to unsigned, so the end message compares as 0x80 and 0x8080. A code
      // repeated in one frame keeps its last value, and readByte throws EOFException if the server
      // closes mid-frame.
      int code = in.readByte() & 0xFF;
      int data = in.readShort() & 0xFFFF;
      if (code == 0x80 && data == 0x8080)
        return f;
      f.put(code, data);
    }
  }

  private static Map<Integer, Integer> frameWith(DataInputStream in, int code, int data) throws Exception
  {
    // Frames sent before the client's message was applied still carry the old value, so up to 30
    // frames are read and dropped before giving up.
    for (int i = 0; i < 30; i++)
    {
      Map<Integer, Integer> f = frame(in);
      if (f.get(code) == data)
        return f;
    }
    throw new AssertionError("no frame with code " + code + " = " + data);
  }

  private static void send(Socket client, String hex) throws Exception
  {
    hex = hex.replace(" ", "");
    // Spaces are removed, then two hex digits make each byte: "01 0005" gives 01 00 05. All bytes
    // go out in one write, though the server may read them in parts.
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    client.getOutputStream().write(bytes);
  }

  private static void mouse(JComponent c, MouseEvent e) throws Exception
  {
    // The listeners run on the event thread, as for real input, and invokeAndWait returns only
    // after them, so the next line sees their effect.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        c.dispatchEvent(e);
      }
    });
  }

  @Test
  public void startOpensTheWindowWithItsTabsAndBottomBar() throws Exception
  {
    // Main.main returns once the frame is shown; the last visible JFrame found is taken as its
    // window.
    Main.main(new String[0]);
    JFrame frame = null;
    for (Frame f : Frame.getFrames())
      if (f.isVisible() && f instanceof JFrame)
        frame = (JFrame) f;
    AppletSimulateur applet = (AppletSimulateur) frame.getContentPane().getComponent(0);
    assertEquals(500, frame.getContentPane().getWidth());
    assertEquals(500, frame.getContentPane().getHeight());
    JCheckBox status = field(applet, "networkStatus");
    assertEquals("TCP not connected", status.getText());
    assertEquals(Color.RED, status.getBackground());
    assertEquals("5000", ((JTextField) field(applet, "portField")).getText());
    JTabbedPane tabs = field(applet, "jTabbedPane1");
    // Tabs are pressed from index 2 down to 1, so each press moves the selection away from the
    // previous one.
    for (int i = 2; i >= 1; i--)
    {
      Rectangle r = tabs.getBoundsAt(i);
      mouse(tabs, new MouseEvent(tabs, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
        r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
      assertEquals(i, tabs.getSelectedIndex());
    }
    // dispose fires no windowClosing, so Main's handler, which calls System.exit, does not end the
    // test run.
    frame.dispose();
  }

  @Test
  public void linkSendsFramesAppliesTheClientsAndRestarts() throws Exception
  {
    AppletSimulateur applet = newApplet();
    applet.jButton4.setSelected(true);
    applet.pot2.setValue(700);
    // Port 0 gives a free port. Holding it open makes the applet find it taken, and the test then
    // expects the warning and the server on the next port.
    ServerSocket busy = new ServerSocket(0);
    int port = busy.getLocalPort();
    Socket client = connect(applet, "" + port, port + 1);
    DataInputStream in = new DataInputStream(client.getInputStream());
    Map<Integer, Integer> f = frame(in);
    // The first frame expects 8 at code 1 with jButton4 selected and pot2's 700 at code 3. Code 0
    // reads 0 here and 1 in the next frame.
    assertEquals(0, (int) f.get(0));
    assertEquals(8, (int) f.get(1));
    assertEquals(700, (int) f.get(3));
    assertEquals(100, (int) f.get(50));
    assertEquals(1, (int) frame(in).get(0));
    String trace = trace(applet);
    assertTrue(trace.contains("[Warning] Port " + port + " still in use."));
    assertTrue(trace.contains("[Starting listening thread]"));
    JCheckBox status = field(applet, "networkStatus");
    JButton start = field(applet, "connectButton");
    assertEquals("TCP connected", status.getText());
    assertFalse(start.isEnabled());

    // An unknown code is reported and skipped; the rest of its frame applies.
    send(client, "01 0005 02 03FF 40 0001 32 012C 80 8080");
    // 0x40 is 64, past codes 0..51, so it is dropped. 03FF sets pot1 to 1023, and 32 012C puts 300
    // at code 50. A frame showing 300 proves the frame was applied, since the connection thread
    // applies it before its next send.
    frameWith(in, 50, 300);
    assertEquals(1023, applet.pot1.getValue());
    assertEquals(Color.green, applet.jButton3.getBackground());
    assertEquals(Color.red, applet.jButton2.getBackground());
    assertTrue(trace(applet).contains("Unknown code 40 with data 0001"));

    // Closing the client ends the server's read; the status is polled for up to 5 s.
    client.close();
    for (int i = 0; i < 50 && status.isSelected(); i++)
      Thread.sleep(100);
    assertEquals("TCP not connected", status.getText());
    assertTrue(start.isEnabled());
    // The port is still held, so the client again goes to port+1; code 0 starts over at 0 on the
    // new link.
    client = connect(applet, "" + port, port + 1);
    assertEquals(0, (int) frame(new DataInputStream(client.getInputStream())).get(0));
    client.close();
    // A client that leaves at once also puts the status back.
    for (int i = 0; i < 50 && !start.isEnabled(); i++)
      Thread.sleep(100);
    // connect checks that the button is disabled, and the client then leaves at once; 1 s later
    // the link must read not connected.
    connect(applet, "" + port, port + 1).close();
    Thread.sleep(1000);
    assertEquals("TCP not connected", status.getText());
    assertTrue(start.isEnabled());
    busy.close();
  }

  @Test
  public void routeFromMapClicksAndClientFrames() throws Exception
  {
    AppletSimulateur applet = newApplet();
    InteractiveMap map = field(applet, "theMap");
    JTextArea positions = field(applet, "positions");
    // The map is never laid out, so its centre is (0, 0). A click at x 100 is 100 / 10000 = 0.01
    // degrees east of (5, 45), giving 5.01. The wheel's -1 doubles the scale to 20000, so the same
    // click gives 5.005, still from (5, 45).
    mouse(map, new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, 100, 0, 1, false));
    mouse(map, new MouseWheelEvent(map, MouseEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0, false,
      MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
    mouse(map, new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, 100, 0, 1, false));
    assertEquals("5.010000 45.000000\n5.005000 45.000000\n", positions.getText());

    // The port is taken and released so the server can bind it, and the client connects to that
    // same port.
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    Socket client = connect(applet, "" + port, port);
    DataInputStream in = new DataInputStream(client.getInputStream());
    Map<Integer, Integer> f = frame(in);
    // The move to 5.01 gives 501 at code 11 (5.01 × 100), 4500 at code 13, heading 90 due east and
    // a nonzero speed. The next frame goes back west to 5.005 (500, heading 270) and empties the
    // list; the third has no move, so speed 0.
    assertEquals(501, (int) f.get(11));
    assertEquals(4500, (int) f.get(13));
    assertEquals(90, (int) f.get(17));
    assertTrue(f.get(16) > 0);
    f = frame(in);
    assertEquals(500, (int) f.get(11));
    assertEquals(270, (int) f.get(17));
    assertEquals("", positions.getText());
    assertEquals(0, (int) frame(in).get(16));

    // Negative words keep their sign; a frame with code 11 alone keeps the rest.
    send(client, "0B 01F5 0C 1234 0D EE6C 0E 0001 80 8080");
    // 01F5 is 501, 0x1234 is 4660 and EE6C is -4500, which decode to 5.0146605 and -45.0000015.
    // The next frame encodes these back to the same four words. Going south from latitude 45 gives
    // heading 180.
    f = frameWith(in, 11, 501);
    assertEquals(0x1234, (int) f.get(12));
    assertEquals(0xEE6C, (int) f.get(13));
    assertEquals(1, (int) f.get(14));
    assertEquals(180, (int) f.get(17));
    send(client, "0B 01F6 80 8080");
    // 0x01F6 is 502.
    f = frameWith(in, 11, 502);
    assertEquals(0x1234, (int) f.get(12));
    assertEquals(0xEE6C, (int) f.get(13));
    assertEquals(1, (int) f.get(14));
    client.close();
  }

  @Test
  public void hexFieldAppliesOnlyAFrameWithItsEnd() throws Exception
  {
    AppletSimulateur applet = newApplet();
    JTextField toSend = field(applet, "toSend");
    JButton send = field(applet, "send");
    toSend.setText("02 0100");
    send.doClick();
    // 0x0100 is 256, but nothing applies without the end message: pot1 keeps 50 and the field
    // keeps its text.
    assertEquals(50, applet.pot1.getValue());
    assertEquals("02 0100", toSend.getText());
    toSend.setText("02 03FF 808080");
    send.doClick();
    // With 808080 closing the frame, 03FF sets pot1 to 1023 and the field is cleared; the end
    // message needs no spaces.
    assertEquals(1023, applet.pot1.getValue());
    assertEquals("", toSend.getText());
  }
}
