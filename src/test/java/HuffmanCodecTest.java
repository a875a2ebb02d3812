import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HuffmanCodecTest {
  /**
   * Each entry is a token, (symbol length - 1) * 21 + code width, followed by the symbol. The
   * widths give the canonical codes 00 "the", 01 "t", 100 "\u0101e", 101 "h", 110 "e",
   * 1110 "\u0101", 11110 " ", 111110000 "x" and 111110001 "y".
   */
  private static final String TABLE = "" + (char) 44 + "the" + (char) 2 + "t" + (char) 24
      + "\u0101e" + (char) 3 + "h" + (char) 3 + "e" + (char) 4 + "\u0101" + (char) 5 + " "
      + (char) 9 + "x" + (char) 9 + "y";

  @Test
  public void encoderTakesTheLongestSymbolAndDecoderReadsItBack() {
    String text = "the\u0101ethe\u0101ethe\u0101ethe\u0101e";
    byte[] encoded = new HuffmanEncoder(TABLE).encode(text);
    // Four times 2 + 3 bits: 20 bits in three bytes, the last one padded.
    assertEquals(3, encoded.length);
    assertEquals(text, new HuffmanDecoder(TABLE).decode(encoded));
  }

  @Test
  public void roundTripsWideSymbolsLongCodesAndPartialLastByte() {
    HuffmanEncoder encoder = new HuffmanEncoder(TABLE);
    HuffmanDecoder decoder = new HuffmanDecoder(TABLE);
    // "th" is no symbol, so it falls back to "t" and "h"; 61 bits leave the last byte partly
    // filled, and its padding must decode to nothing.
    String text = "th \u0101 hey xx the";
    assertEquals(text, decoder.decode(encoder.encode(text)));
  }

  @Test
  public void encodeIntoPutsThePrefixFirst() {
    byte[] plain = new HuffmanEncoder(TABLE).encode("hey");
    byte[] withPrefix = new HuffmanEncoder(TABLE).encodeInto("hey", new byte[] {7, 9});
    byte[] expected = new byte[plain.length + 2];
    expected[0] = 7;
    expected[1] = 9;
    System.arraycopy(plain, 0, expected, 2, plain.length);
    assertArrayEquals(expected, withPrefix);
  }

  @Test
  public void emptyTextEncodesToNoBytesAndDecodesBack() {
    byte[] encoded = new HuffmanEncoder(TABLE).encode("");
    assertEquals(0, encoded.length);
    assertEquals("", new HuffmanDecoder(TABLE).decode(encoded));
  }

  @Test(timeout = 5000)
  public void tableWithNoCodeWiderThanEightPadsTheLastByte() {
    // Codes 0 "a", 10 "b", 110 "c" and 111 "d": six bits of "a" leave two bits to pad, and one
    // bits there start "c" or "d" without completing either.
    String table = "" + (char) 1 + "a" + (char) 2 + "b" + (char) 3 + "c" + (char) 3 + "d";
    byte[] encoded = new HuffmanEncoder(table).encode("aaaaaa");
    assertEquals(1, encoded.length);
    assertEquals("aaaaaa", new HuffmanDecoder(table).decode(encoded));
  }

  @Test(expected = RuntimeException.class)
  public void duplicateSymbolThrows() {
    new HuffmanEncoder("" + (char) 2 + "t" + (char) 2 + "t");
  }

  @Test(expected = RuntimeException.class)
  public void duplicateWideSymbolThrows() {
    new HuffmanEncoder("" + (char) 2 + "\u0101" + (char) 2 + "\u0101");
  }
}
