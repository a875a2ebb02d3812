/*
 * Checks that WheelKeyAdapter turns mouse wheel events into key presses on a wrapped KeyAdapter,
 * whose keyPressed records each key code in keys, and that it consumes the wheel event.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WheelKeyAdapterTest {
  private final List<Integer> keys = new ArrayList<Integer>();
  private final WheelKeyAdapter adapter = new WheelKeyAdapter(new KeyAdapter() {
    public void keyPressed(KeyEvent e) {
      keys.add(e.getKeyCode());
    }
  });

  /**
   * Builds a wheel event on a throwaway component with the given scroll type, scroll amount and
   * rotation; a negative rotation scrolls up.
   */
  private MouseWheelEvent wheel(int type, int amount, int rotation) {
    return new MouseWheelEvent(new Component() { }, MouseWheelEvent.MOUSE_WHEEL, 0L, 0, 0, 0, 0,
        false, type, amount, rotation);
  }

  @Test
  public void unitScrollSendsOneArrowPerUnit() {
    // Amount 3 and rotation -2 give 3 × 2 = 6 up arrows: the count is the amount times the
    // rotation's size, and the sign picks the direction.
    MouseWheelEvent up = wheel(MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -2);
    adapter.mouseWheelMoved(up);
    assertEquals(6, keys.size());
    for (int key : keys) {
      assertEquals(KeyEvent.VK_UP, key);
    }
    assertTrue(up.isConsumed());

    keys.clear();
    // Amount 1 and rotation 2 give two down arrows.
    adapter.mouseWheelMoved(wheel(MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2));
    assertEquals(2, keys.size());
    assertEquals(KeyEvent.VK_DOWN, (int) keys.get(1));
  }

  @Test
  public void blockScrollSendsOnePageKey() {
    // A block scroll sends a single page-down here even with amount 3 and rotation 2.
    MouseWheelEvent down = wheel(MouseWheelEvent.WHEEL_BLOCK_SCROLL, 3, 2);
    adapter.mouseWheelMoved(down);
    assertEquals(1, keys.size());
    assertEquals(KeyEvent.VK_PAGE_DOWN, (int) keys.get(0));
    assertTrue(down.isConsumed());
  }
}
