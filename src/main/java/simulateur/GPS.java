package simulateur;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The GPS card: the current position (x the longitude, y the latitude, in degrees) and the queue of
 * route positions still to come, one taken for each frame sent. The queue is shown in the
 * positions list, one line a position.
 */
public class GPS extends JPanel
{
  private BoundedTextArea positions;
  private InteractiveMap map;
  private LinkedList<Point2D.Double> route = new LinkedList<Point2D.Double>();
  // Starting position: longitude 5, latitude 45.
  private Point2D.Double current = new Point2D.Double(5, 45);
  private long lastMove = System.currentTimeMillis();
  private int vitesse = 0;
  private int angle = 0;

  public GPS(BoundedTextArea list, InteractiveMap theMap)
  {
    positions = list;
    map = theMap;
  }

  /**
   * Queues the position of four GPS words, encoded as Control.getNextTrame does.
   */
  public void add(short long1, short long2, short lat1, short lat2)
  {
    add(new Point2D.Double(decode(long1, long2), decode(lat1, lat2)));
  }

  /**
   * The first word is the whole hundredths of a degree, the second the rest in millionths with the
   * first word's sign. Half a millionth more makes getNextTrame's truncation give the same words.
   */
  private static double decode(short w1, short w2)
  {
    return w1 / 100.0 + (w1 < 0 ? -1 : 1) * (w2 + 0.5) / 1000000;
  }

  void add(Point2D.Double p)
  {
    synchronized (route)
    {
      route.add(p);
      positions.append(String.format("%.6f %.6f\n", p.x, p.y));
    }
    repaint();
    map.repaint();
  }

  /**
   * Called for each frame sent: the first queued position becomes the current one. The move sets
   * the speed, in km/h over the time since the previous frame, and the heading.
   */
  public Point2D.Double getNextPosition()
  {
    long now = System.currentTimeMillis();
    synchronized (route)
    {
      vitesse = 0;
      Point2D.Double p = route.poll();
      if (p != null)
      {
        positions.removeFirst();
        // Distances in km on a sphere of radius 6371 km, east and north.
        double east = Math.toRadians(p.x - current.x) * Math.cos(Math.toRadians((p.y + current.y) / 2)) * 6371;
        double north = Math.toRadians(p.y - current.y) * 6371;
        vitesse = (int) Math.min(Short.MAX_VALUE, Math.hypot(east, north) * 3600000 / Math.max(1, now - lastMove));
        angle = ((int) Math.round(Math.toDegrees(Math.atan2(east, north))) + 360) % 360;
        current = p;
      }
      lastMove = now;
    }
    repaint();
    map.repaint();
    return current;
  }

  Point2D.Double getCurrent()
  {
    return current;
  }

  public int getVitesse()
  {
    return vitesse;
  }

  public int getAngle()
  {
    return angle;
  }

  public short getCurrentLong1()
  {
    return word1(current.x);
  }

  public short getCurrentLong2()
  {
    return word2(current.x);
  }

  public short getCurrentLat1()
  {
    return word1(current.y);
  }

  public short getCurrentLat2()
  {
    return word2(current.y);
  }

  // The two words of a coordinate, as Control.getNextTrame computes them.
  private static short word1(double v)
  {
    return (short) (v * 100);
  }

  private static short word2(double v)
  {
    return (short) Math.abs((int) ((v - word1(v) / 100.0) * 1000000));
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    paintRoute(g, this, 1000);
  }

  /**
   * Draws the route with the current position at the centre of c, north up, scale pixels a degree.
   */
  void paintRoute(Graphics g, JComponent c, double scale)
  {
    List<Point2D.Double> points;
    synchronized (route)
    {
      points = new LinkedList<Point2D.Double>(route);
      points.add(0, current);
    }
    Point2D.Double centre = points.get(0);
    int px = c.getWidth() / 2;
    int py = c.getHeight() / 2;
    g.setColor(Color.black);
    for (Point2D.Double p : points)
    {
      int x = c.getWidth() / 2 + (int) ((p.x - centre.x) * scale);
      int y = c.getHeight() / 2 - (int) ((p.y - centre.y) * scale);
      g.drawLine(px, py, x, y);
      g.fillOval(x - 2, y - 2, 5, 5);
      px = x;
      py = y;
    }
    g.setColor(Color.red);
    g.fillOval(c.getWidth() / 2 - 4, c.getHeight() / 2 - 4, 9, 9);
  }
}
