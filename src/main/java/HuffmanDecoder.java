/*
 * Rebuilds a binary code tree from a description string of symbol texts and code widths. It then
 * decodes byte arrays by walking the tree one bit at a time, lowest bit of each byte first. A leaf
 * yields its symbol text, except the escape leaf, which is followed by 16 raw bits forming one
 * character. Codes are assigned as in HuffmanEncoder, so both need the same string.
 */
import strings.StringTable;

public class HuffmanDecoder {
  private int bitIndex = 0;
  private int byteIndex = 0;
  private Object escapeSymbol;
  private Object[] tree;
  private byte[] input;
  private boolean done;
  private long inputBytes = 0;
  private long outputChars = 0;

  public HuffmanDecoder(String s) {
    tree = new Object[2];
    buildTree(tree, s);
  }
  
  /**
   * Moves to the next byte after eight bits and sets done once past the last byte, so decoding
   * ends on a byte boundary and an unfinished trailing code is dropped.
   */
  private int readBit() {
    int b = ((input[byteIndex] & (1 << bitIndex)) != 0) ? 1 : 0;
    bitIndex++;
    if(bitIndex > 7) {
      bitIndex = 0;
      byteIndex++;
      done = (byteIndex == input.length);
    }
    return b;
  }
  
  /**
   * Mirrors the low numBits bits: 6 (110) over 3 bits becomes 3 (011).
   */
  private int reverseBits(int input, int numBits) {
    int result = 0;
    int mask = 1;
    for(int bit = 1 << (numBits - 1); numBits > 0; numBits--) {
      if((input & mask) != 0) {
        result += bit;
      }
      mask <<= 1;
      bit >>= 1;
    }
    return result;
  }
  
  public final synchronized String decode(byte[] input) {
    if(input == null) {
      return null;
    }
    StringBuffer decoded = new StringBuffer(input.length * 100 / 60);
    this.input = input;
    bitIndex = 0;
    byteIndex = 0;
    done = (input.length == 0);
    Object[] node = tree;

    while(!done) {
      int output;
      node = (Object[])node[readBit()];
      if(node[0] == null) {
        // Identity check: only the string object that buildTree stored as escapeSymbol matches.
        if(node[1] == escapeSymbol) {
          // escaped character: 16 raw bits, least significant first
          output = 0;
          for(int bitWeight = 0; bitWeight < 16; bitWeight++) {
            output += readBit() << bitWeight;
          }
          decoded.append((char)output);
        } else {
          decoded.append((String)node[1]);
        }
        node = tree;
      }
    }

    String result = decoded.toString();
    outputChars += result.length();
    inputBytes += input.length;

    return result;
  }
  
  /**
   * Nodes are two-slot arrays, and a leaf has a null first slot. The path is followed lowest bit
   * first, so codes are stored reversed.
   */
  private boolean insert(Object[] node, String text, int path, int length) {
    if(length == 0) {
      node[1] = text;
      if(node[0] != null) {
        return false;
      }
      return true;
    }
    if(node[0] == null) {
      if(node[1] != null) {
        return false;
      }
      node[0] = new Object[2];
      node[1] = new Object[2];
    }
    return insert((Object[])node[path & 1], text, path >> 1, length - 1);
  }
  
  private void buildTree(Object[] node, String encoding) {
    int i = 0;
    int end = encoding.length();
    int c = 1;
    int depth = -33;
    while(i < end) {
      boolean escaped = false;
      int token = encoding.charAt(i);
      if(token == 255) {
        token = encoding.charAt(i + 1) * 256 + encoding.charAt(i + 2);
        i += 2;
        escaped = true;
      }
      // Token 44 gives a 3-char symbol with a 2-bit code. Widths must not decrease, since codes
      // only shift left: widths 2, 2, 3 yield 00, 01, 100.
      int keyWidth = (token / 21) + 1;
      int width = token % 21;
      // next canonical code of the given width
      if((c & 1) == 0) {
        c++;
        while(depth < width) {
          c <<= 1;
          depth++;
        }
      } else {
        while((c & 1) == 1) {
          c >>= 1;
          depth--;
        }
        c++;
        while(depth < width) {
          c <<= 1;
          depth++;
        }
      }
      int code = reverseBits(c, width);
      String symbol = encoding.substring(i + 1, (i + keyWidth) + 1);
      if(keyWidth == 3 && symbol.equals(StringTable.get(4636))) {
        escapeSymbol = symbol;
      }
      insert(node, symbol, code, width);
      i += keyWidth + 1;
    }
  }
}
