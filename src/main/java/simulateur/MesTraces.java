package simulateur;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Writes to the "Textual trace" area and keeps its end in view. Callers add their own line breaks;
 * writes from the connection thread are handed to the Swing thread.
 */
public class MesTraces
{
  private JTextArea area;

  public MesTraces(JTextArea textArea)
  {
    area = textArea;
  }

  public void write(final String s)
  {
    SwingUtilities.invokeLater(new Runnable()
    {

      public void run()
      {
        area.append(s);
        area.setCaretPosition(area.getDocument().getLength());
      }
    });
  }
}
