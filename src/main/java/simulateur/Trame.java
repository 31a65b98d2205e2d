package simulateur;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * A frame: a run of messages, closed by the end message 80 8080 that its builder adds. Its text is
 * its messages' hex separated by spaces, as the hex field takes it.
 */
public class Trame
{
  private List<message> messages = new Vector<message>();

  public void add(message m)
  {
    messages.add(m);
  }

  public void write(DataOutputStream out) throws IOException
  {
    for (message m : messages)
    {
      m.write(out);
    }
    out.flush();
  }

  public String toString()
  {
    String r = "";
    for (message m : messages)
    {
      r += (r.length() > 0 ? " " : "") + m;
    }
    return r;
  }
}
