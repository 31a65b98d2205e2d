/*
 * Runs AppletSimulateur outside a browser. init and start run first, and the window's content area
 * then takes the applet's size. Closing the window calls stop and destroy, then ends the process.
 */
package simulateur;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Plays the applet host's part: runs AppletSimulateur in a window of the applet's size.
 */
public class Main
{
  public static void main(String[] args)
  {
    final AppletSimulateur applet = new AppletSimulateur();
    applet.init();
    applet.start();
    JFrame frame = new JFrame("Simulateur");
    frame.getContentPane().setPreferredSize(applet.getSize());
    frame.getContentPane().add(applet);
    frame.addWindowListener(new WindowAdapter()
    {

      public void windowClosing(WindowEvent e)
      {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    frame.pack();
    frame.setVisible(true);
  }
}
