/*
 * Text area that keeps only the last maxLines appended strings in lignes and rebuilds the whole
 * text from them on each append or removeFirst, under a lock on that list. setText shows the given
 * text and empties the list, so the next append shows only entries added after it.
 */
package simulateur;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JTextArea;

public class BoundedTextArea extends JTextArea
{
  
  List<String> lignes;
  private int maxLines = 100;


  public BoundedTextArea()
  {
    lignes = new Vector<String>();
  }

  public BoundedTextArea(int nb)
  {
    this();
    maxLines = nb;
  }

  /**
   * Entries are joined with no separator, so callers supply their own newlines.
   */
  public void append(String s)
  {
    String r="";
    synchronized (lignes)
    {
      lignes.add(s);
      if (lignes.size()>maxLines)
        lignes.remove(0);
      r="";
      Iterator i=lignes.iterator();
      while (i.hasNext())
      {
        r+=i.next();
      }
    }
    super.setText(r);
    repaint();
    revalidate();
  }
  public void setText(String t)
  {
    super.setText(t);
    lignes.clear();
  }
  public void removeFirst()
  {
    synchronized (lignes)
    {
      if (lignes.size()>0)
      {
        lignes.remove(0);
        String r="";
        Iterator i=lignes.iterator();
        while (i.hasNext())
        {
          r+=i.next();
        }
        super.setText(r);
        repaint();
        revalidate();
      }
    }
  }
}
