/*
 * Checks GroupChat's hex colour parser and its string XOR helper through independent static calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GroupChatTest {
  @Test
  public void parseHexColorReadsDigitsInEitherCase() {
    // Surrounding spaces are trimmed and digits of either case are accepted.
    assertEquals(0xab12cf, GroupChat.parseHexColor(" Ab12cF "));
  }

  @Test
  public void parseHexColorRejectsBadInput() {
    // -1 marks failure: seven digits, a non-hex digit, or null.
    assertEquals(-1, GroupChat.parseHexColor("1234567"));
    assertEquals(-1, GroupChat.parseHexColor("12g4"));
    assertEquals(-1, GroupChat.parseHexColor(null));
  }

  @Test
  public void xorStringsTwiceWithTheSameShorterKeyGivesTheTextBack() {
    String text = "hello, world";
    String once = GroupChat.xorStrings(text, "k3y");
    assertNotEquals(text, once);
    assertEquals(text, GroupChat.xorStrings(once, "k3y"));
  }

  @Test
  public void xorStringsReturnsAnEmptyArgumentAsIs() {
    // new String makes a distinct object, so assertSame proves the very argument comes back rather
    // than an equal copy.
    String empty = new String("");
    assertSame(empty, GroupChat.xorStrings(empty, "key"));
    assertSame(empty, GroupChat.xorStrings("text", empty));
  }
}
