/*
 * Paints a background image before the children: its own image if set, otherwise that of the
 * nearest BufferedPanel ancestor, stopping at a Window. The image is drawn into an offscreen
 * buffer at the ancestor's screen offset and size, so nested panels show one continuous picture.
 * The buffer is then copied to the screen before super.paint draws the children.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.ImageObserver;

class BufferedPanel extends Panel {
  private Image backImage      = null;
  private int   cachedHeight   = -1;
  private int   cachedWidth    = -1;
  private Image offscreen      = null;
  private Graphics offscreenGraphics = null;
  
  public BufferedPanel(LayoutManager layout) {
    this(layout, null);
  }
  
  public BufferedPanel(LayoutManager layout, Image image) {
    super(layout);
    backImage = image;
  }
  
  public final Image getBackImage() {
    return backImage;
  }

  /**
   * Repaints once the image has fully loaded, then returns false to stop further updates.
   */
  public final boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
    if((infoflags & ImageObserver.ALLBITS) == ImageObserver.ALLBITS) {
      repaint();
      return false;
    }
    return true;
  }

  public final void update(Graphics g) {
    paint(g);
  }
  
  public final void paint(Graphics g) {
    Rectangle       bounds = getBounds();
    Image             wall = backImage;
    Component component    = this;
    // walk up to the nearest ancestor that carries a background image
    while(component != null) {
      if(component instanceof Window || wall != null) {
        break;
      }
      if((component = component.getParent()) != null) {
        if(component instanceof BufferedPanel) {
          wall = ((BufferedPanel)component).getBackImage();
        }
      }
    }
    int width  = bounds.width;
    int height = bounds.height;
    if(wall != null) {
      // The buffer is rebuilt only when the panel's size changes.
      if(offscreen == null || width != cachedWidth || height != cachedHeight) {
        offscreen         = createImage(width, height);
        offscreenGraphics = offscreen.getGraphics();
        cachedWidth       = width;
        cachedHeight      = height;
      }
      try {
        // Example: an ancestor at screen point (100, 50) and this panel at (130, 80) draw the
        // image at (-30, -30), showing the part behind this panel.
        Point originOnScreen = component.getLocationOnScreen();
        Point offsetOnScreen = getLocationOnScreen();
        Dimension containerSize = component.getSize();
        offscreenGraphics.drawImage(wall, originOnScreen.x - offsetOnScreen.x, originOnScreen.y - offsetOnScreen.y, containerSize.width, containerSize.height, this);
      } catch(Exception e) {
        offscreenGraphics.drawImage(wall, 0, 0, width, height, this);
      }
      g.drawImage(offscreen, 0, 0, width, height, null);
    }
    super.paint(g);
  }
}
