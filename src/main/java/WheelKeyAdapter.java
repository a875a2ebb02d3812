/*
 * Turns mouse wheel events into key presses passed straight to a KeyListener's keyPressed. Unit
 * scrolling sends one up or down arrow per scrolled unit, and block scrolling sends one page up or
 * down; the event is then consumed.
 */
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class WheelKeyAdapter implements MouseWheelListener {
  private KeyListener keyListener;

  public WheelKeyAdapter(KeyListener listener) {
    keyListener = listener;
  }

  public final void mouseWheelMoved(MouseWheelEvent event) {
    final int rotation = event.getWheelRotation();
    int code, count;
    if(event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
      code = rotation < 0 ? KeyEvent.VK_UP : KeyEvent.VK_DOWN;
      count = event.getUnitsToScroll();
      // The unit count is negative for upward rotation, while the direction comes from the key
      // code.
      if(count < 0) {
        count = -count;
      }
    } else {
      code = rotation < 0 ? KeyEvent.VK_PAGE_UP : KeyEvent.VK_PAGE_DOWN;
      count = 1;
    }
    for(int i = 0; i < count; i++) {
      keyListener.keyPressed(new KeyEvent((Component)event.getSource(), 838383, event.getWhen(), event.getModifiers(), code));
    }
    event.consume();
  }
  
  public final static void install(Component component, KeyListener keyListener) {
    component.addMouseWheelListener(new WheelKeyAdapter(keyListener));
  }
}
