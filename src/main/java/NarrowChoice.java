/*
 * A Choice whose preferred width is fixed at 20 pixels, keeping its height.
 */
import java.awt.Choice;
import java.awt.Dimension;

public class NarrowChoice extends Choice {
  public final Dimension preferredSize() {
    Dimension dimension = super.preferredSize();
    dimension.width = 20;
    return dimension;
  }
}
