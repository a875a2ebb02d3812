/*
 * Encodes text with the canonical codes that HuffmanDecoder reads, built from the same description
 * string. Codes sit in a character trie, and at each position the longest symbol the trie matches
 * is emitted. An unmatched character becomes the escape code plus its 16 raw bits. Bits are packed
 * lowest first into a fixed buffer, and encodeInto returns them after an optional prefix.
 */
import strings.StringTable;

public class HuffmanEncoder {
  private byte[] outBuf = new byte[65535];
  private int pendingBits = 0;
  private int outIndex = 0;
  private int escapeCode;
  private int extraCode;
  private Object[] tree;
  private long outputBytes = 0;
  private long inputChars = 0;

  public HuffmanEncoder(String s) {
    // Trie nodes have 768 slots. Slots 0 to 255 continue with a character below 256. Slots 256 to
    // 511 continue with a wider character's low byte, into a node keyed by its high byte. Slots
    // 512 to 767 hold the int[] code of a symbol ending there.
    tree = new Object[768];
    buildTree(tree, s);
  }
  
  /**
   * Pads a partial last byte with extraCode, the first 8 bits of the first code wider than 8.
   * Because they belong to a longer code, fewer than 8 of those bits never complete a symbol. With
   * no code wider than 8, it pads with one bits, the start of the last and longest code. One write
   * always advances outIndex.
   */
  private void flush() {
    int spill = outIndex;
    if(pendingBits != 0) {
      while(spill == outIndex) {
        writeCode(extraCode != 0 ? extraCode : (8 << 24) + 255);
      }
    }
  }

  // code holds the bit count in the top byte and the bits below it
  private void writeCode(int code) {
    int size = code >> 24;
    int digits = code - (size << 24);
    // Example: 3 pending bits and a 6-bit code give size 1. Five code bits fill the partial byte,
    // the last bit starts a new byte, and pendingBits ends at 1. The += relies on a partial byte's
    // unused bits being zero.
    if(pendingBits != 0 && size > 0) {
      size += pendingBits - 8;
      digits <<= pendingBits;
      outBuf[outIndex++] += (byte)digits;
      digits >>= 8;
      pendingBits = 0;
    }
    while(size > 0) {
      outBuf[outIndex++] = (byte)digits;
      digits >>= 8;
      size -= 8;
    }
    if(size < 0) {
      outIndex--;
      pendingBits = size + 8;
    }
  }
  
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

  public final synchronized byte[] encode(String text) {
    return encodeInto(text, null);
  }
  
  public final synchronized byte[] encodeInto(String text, byte[] prefix) {
    pendingBits = 0;
    outIndex = 0;
    int length = text.length();
    inputChars += length;
    int i = 0;
    while(i < length) {
      int[] match = null;
      int endRun = i + 1;
      Object[] node = tree;
      while(i < length) {
        char     c = text.charAt(i);
        if(c < 256) {
          if(node[c + 512] != null) {
            match = (int[])node[c + 512];
            endRun = i + 1;
          }
          if(node[c] != null) {
            node = (Object[])node[c];
            i++;
            continue;
          }
        } else {
          if(node[(c & 255) + 256] != null) {
            Object[] deeper = (Object[])node[(c & 255) + 256];
            int      hiByt  = (c >> 8) & 255;
            if(deeper[hiByt + 512] != null) {
              match = (int[])deeper[hiByt + 512];
              endRun = i + 1;
            }
            if(deeper[hiByt] != null) {
              node = (Object[])deeper[hiByt];
              i++;
              continue;
            }
          }
        }
        break;
      }
      // Characters read past the last full symbol are read again. With no match, endRun is still i
      // + 1, so that single character is escaped, with 16 << 24 marking 16 raw bits.
      i = endRun;
      if(match == null) {
        writeCode(escapeCode);
        writeCode((16 << 24) + text.charAt(i - 1));
      } else {
        writeCode(match[0]);
      }
    }
    flush();
    int headLength = 0;
    if(prefix != null) {
      headLength = prefix.length;
    }
    byte[] shortOut = new byte[outIndex + headLength];
    if(prefix != null) {
      System.arraycopy(prefix, 0, shortOut, 0, headLength);
    }
    System.arraycopy(outBuf, 0, shortOut, headLength, outIndex);
    outputBytes += outIndex;
    
    return shortOut;
  }
  
  private void buildTree(Object[] node, String encoding) {
    int i = 0;
    int end = encoding.length();
    int c = 1;
    int depth = -33;
    while(i < end) {
      int[] leaf = new int[1];
      int token = encoding.charAt(i);
      if(token == 255) {
        token = encoding.charAt(i + 1) * 256 + encoding.charAt(i + 2);
        i += 2;
      }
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
      leaf[0] = reverseBits(c, width) + (width << 24);
      String symbol = encoding.substring(i + 1, (i + keyWidth) + 1);
      if(extraCode == 0 && width > 8) {
        extraCode = reverseBits(c >> (width - 8), 8) + (8 << 24);
      }
      if(keyWidth == 3 && symbol.equals(StringTable.get(4636))) {
        escapeCode = leaf[0];
      } else {
        addSymbol(symbol, leaf);
      }
      i += keyWidth + 1;
    }
  }

  private void addSymbol(String symbol, Object code) {
    insertNode(tree, symbol, 0, code);
  }       

  /**
   * i counts half-characters, so i / 2 is the position: a narrow character advances i by 2, and a
   * wide one by 1 per byte. Storing a second code for the same symbol end throws.
   */
  private void insertNode(Object[] node, String symbol, int i, Object code) {
    char   c = symbol.charAt(i / 2);
    if(c < 256) {
      if(i / 2 + 1 >= symbol.length()) {
        if(node[c + 512] != null) {
          throw new RuntimeException(StringTable.get(4640) + symbol);
        }
        node[c + 512] = code;
      } else {
        Object[] deeper = (Object[])node[c];
        if(deeper == null) {
          deeper = new Object[768];
          node[c] = deeper;
        }
        insertNode(deeper, symbol, i + 2, code);
      }
    } else if((i & 1) == 0) { // Even index.
      int loByt = c & 255;
      Object[] deeper = (Object[])node[256 + loByt];
      if(deeper == null) {
        deeper = new Object[768];
        node[256 + loByt] = deeper;
      }
      insertNode(deeper, symbol, i + 1, code);
    } else { // Odd index.
      int hiByt = c >> 8;
      if((i - 1) / 2 + 1 >= symbol.length()) {
        if(node[(hiByt & 255) + 512] != null) {
          throw new RuntimeException(StringTable.get(4671) + symbol);
        }
        node[(hiByt & 255) + 512] = code;
      } else {
        Object[] deeper = (Object[])node[hiByt & 255];
        if(deeper == null) {
          deeper = new Object[768];
          node[hiByt & 255] = deeper;
        }
        insertNode(deeper, symbol, i + 1, code);
      }
    }
  }
}
