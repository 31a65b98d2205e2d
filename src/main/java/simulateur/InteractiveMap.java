package simulateur;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

/**
 * The "Zoom" tab: the current position and the route at a larger scale. The mouse wheel zooms in
 * and out; a click queues the clicked point as a route position.
 */
public class InteractiveMap extends JPanel
{
  private GPS gps;
  // Pixels a degree.
  private double scale = 10000;

  public InteractiveMap()
  {
    MouseAdapter mouse = new MouseAdapter()
    {

      public void mouseClicked(MouseEvent e)
      {
        Point2D.Double c = gps.getCurrent();
        gps.add(new Point2D.Double(c.x + (e.getX() - getWidth() / 2) / scale,
          c.y - (e.getY() - getHeight() / 2) / scale));
      }

      public void mouseWheelMoved(MouseWheelEvent e)
      {
        scale = (e.getWheelRotation() < 0) ? scale * 2 : scale / 2;
        repaint();
      }
    };
    addMouseListener(mouse);
    addMouseWheelListener(mouse);
  }

  public void setGPS(GPS g)
  {
    gps = g;
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    gps.paintRoute(g, this, scale);
  }
}
