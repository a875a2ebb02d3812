/*
 * Checks how pressing a LabelButton sets levels along its left and right neighbour links and when
 * its listener fires.
 */
import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;

import org.junit.Test;

public class LabelButtonTest {
  private int presses = 0;

  private static void press(LabelButton button) {
    button.mousePressed(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0L, 0, 1, 1, 1, false));
  }

  @Test
  public void pressRaisesTheButtonAndLowersBothChains() {
    LabelButton[] row = new LabelButton[4];
    for (int i = 0; i < row.length; i++) {
      row[i] = new LabelButton("tab");
      // Each listener call is counted in the shared presses field.
      row[i].listener = e -> presses++;
    }
    for (int i = 0; i + 1 < row.length; i++) {
      row[i].right = row[i + 1];
      row[i + 1].left = row[i];
    }

    press(row[1]);
    // The pressed button gets 100, and each step away on either side is one lower: row 3 gets 98.
    assertEquals(99, row[0].level);
    assertEquals(100, row[1].level);
    assertEquals(99, row[2].level);
    assertEquals(98, row[3].level);
    assertEquals(1, presses);

    // A second press on the raised button changes no level and fires no listener, even after row 0
    // was lowered to 5.
    row[0].level = 5;
    press(row[1]);
    assertEquals(5, row[0].level);
    assertEquals(1, presses);
  }
}
