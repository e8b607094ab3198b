/*
 * Encodes bytes to standard Base64 text with '=' padding. A static block fills the 64-character
 * alphabet before any call. encode turns each full 3-byte group into 4 characters, then emits 2 or
 * 3 characters plus padding for 1 or 2 leftover bytes; null input gives null and an empty array
 * gives an empty string.
 */
package com.obnoren.protocol.image;

// Base64 encoding with '=' padding.
final class Base64Encoder {
  private static char padChar = '=';
  private static final byte[] decodeTable = new byte[128];
  private static final char[] encodeTable = new char[64];

  static {
    for (int i = 0; i < decodeTable.length; i++)
      decodeTable[i] = -1;
    for (int i = 65; i <= 90; i++)
      decodeTable[i] = (byte)(i - 65);
    for (int i = 97; i <= 122; i++)
      decodeTable[i] = (byte)(26 + (i - 97));
    for (int i = 48; i <= 57; i++)
      decodeTable[i] = (byte)(52 + (i - 48));
    decodeTable[43] = 62;
    decodeTable[47] = 63;
    // encodeTable is the inverse: indexes 0-25 are A-Z, 26-51 are a-z, 52-61 are 0-9.
    for (int i = 0; i <= 25; i++)
      encodeTable[i] = (char)(65 + i);

    int offset = 0;
    for (int i = 26; i <= 51; i++) {
      encodeTable[i] = (char)(97 + offset);
      offset++;
    }
    offset = 0;
    for (int i = 52; i <= 61; i++) {
      encodeTable[i] = (char)(48 + offset);
      offset++;
    }
    encodeTable[62] = '+';
    encodeTable[63] = '/';
  }

  public static String encode(byte[] data)
  {
    String result;
    if (data == null) {
      result = null;
    } else {
      int bitCount = data.length * 8;
      if (bitCount == 0) {
        result = "";
      }
      else {
        int remainderBits = bitCount % 24;
        int groupCount = bitCount / 24;
        // Allots four output characters per started 3-byte group; e.g. 4 input bytes give 32 bits,
        // one full group with 8 bits left over, so 8 characters.
        char[] encoded = new char[(remainderBits != 0 ? groupCount + 1 : groupCount) * 4];
        int dataIndex = 0; int encodedIndex = 0;
        for (int group = 0; group < groupCount; group++) {
          byte first = data[(dataIndex++)];
          byte second = data[(dataIndex++)];
          byte third = data[(dataIndex++)];
          byte secondLow = (byte)(second & 0xF);
          byte firstLow = (byte)(first & 0x3);
          // Bytes are signed, so >> copies the sign bit, and the XOR clears those copied bits;
          // e.g. byte 0xFF >> 2 becomes 0x3F = 63 rather than -1, which keeps every index within 0
          // to 63.
          byte firstHigh = (first & 0xFFFFFF80) == 0 ? (byte)(first >> 2) : (byte)(first >> 2 ^ 0xC0);
          byte secondHigh = (second & 0xFFFFFF80) == 0 ? (byte)(second >> 4) : (byte)(second >> 4 ^ 0xF0);
          byte thirdHigh = (third & 0xFFFFFF80) == 0 ? (byte)(third >> 6) : (byte)(third >> 6 ^ 0xFC);
          encoded[(encodedIndex++)] = encodeTable[firstHigh];
          // Each output index takes 6 bits: the top 6 of first, then the low 2 of first with the
          // top 4 of second, then the low 4 of second with the top 2 of third, then the low 6 of
          // third.
          encoded[(encodedIndex++)] = encodeTable[(secondHigh | firstLow << 4)];
          encoded[(encodedIndex++)] = encodeTable[(thirdHigh | secondLow << 2)];
          encoded[(encodedIndex++)] = encodeTable[(third & 0x3F)];
        }
        byte first;
        byte second;
        byte firstLow;
        byte firstHigh;
        byte secondLow;
        byte secondHigh;
        // One leftover byte: e.g. 'M' (77) gives firstHigh 19 and firstLow 1, so T and then Q
        // (16), followed by two '=' to make TQ==.
        if (remainderBits == 8) {
          first = data[dataIndex];
          firstLow = (byte)(first & 0x3);
          firstHigh = (first & 0xFFFFFF80) == 0 ? (byte)(first >> 2) : (byte)(first >> 2 ^ 0xC0);

          encoded[(encodedIndex++)] = encodeTable[firstHigh];
          encoded[(encodedIndex++)] = encodeTable[(firstLow << 4)];
          encoded[(encodedIndex++)] = padChar;
          encoded[(encodedIndex++)] = padChar;
        }
        else if (remainderBits == 16) {
          first = data[dataIndex];
          second = data[(dataIndex + 1)];
          secondLow = (byte)(second & 0xF);
          firstLow = (byte)(first & 0x3);
          firstHigh = (first & 0xFFFFFF80) == 0 ? (byte)(first >> 2) : (byte)(first >> 2 ^ 0xC0);

          secondHigh = (second & 0xFFFFFF80) == 0 ? (byte)(second >> 4) : (byte)(second >> 4 ^ 0xF0);

          encoded[(encodedIndex++)] = encodeTable[firstHigh];
          encoded[(encodedIndex++)] = encodeTable[(secondHigh | firstLow << 4)];
          encoded[(encodedIndex++)] = encodeTable[(secondLow << 2)];
          encoded[(encodedIndex++)] = padChar;
        }
        result = new String(encoded);
      }
    }
    return result;
  }
}
