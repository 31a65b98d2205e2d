package oracle.jdeveloper.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stand-in for the layout of JDeveloper's runtime library, which no registry serves: it stacks the
 * container's visible components top to bottom, left aligned, at their preferred sizes.
 */
public class VerticalFlowLayout implements LayoutManager
{
  private int gap = 5;

  public VerticalFlowLayout()
  {
  }

  public void addLayoutComponent(String name, Component comp)
  {
  }

  public void removeLayoutComponent(Component comp)
  {
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    Insets insets = parent.getInsets();
    int width = 0;
    int height = gap;
    for (Component c : parent.getComponents())
    {
      if (c.isVisible())
      {
        Dimension d = c.getPreferredSize();
        width = Math.max(width, d.width);
        height += d.height + gap;
      }
    }
    return new Dimension(width + 2 * gap + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return preferredLayoutSize(parent);
  }

  public void layoutContainer(Container parent)
  {
    Insets insets = parent.getInsets();
    int maxWidth = parent.getWidth() - insets.left - insets.right - 2 * gap;
    int y = insets.top + gap;
    for (Component c : parent.getComponents())
    {
      if (c.isVisible())
      {
        Dimension d = c.getPreferredSize();
        c.setBounds(insets.left + gap, y, Math.min(d.width, maxWidth), d.height);
        y += d.height + gap;
      }
    }
  }
}
