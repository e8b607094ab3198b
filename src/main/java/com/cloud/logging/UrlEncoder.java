package com.cloud.logging;

import java.io.UnsupportedEncodingException;

public class UrlEncoder {

  /**
   * Encodes <code>urlStr</code> using encoding scheme <code>encoding</code>.
   * @param urlStr the url String text to be encoded
   * @param encoding name of character encoding scheme
   * @return the encoded String
   * @throws UnsupportedEncodingException If the named encoding is not supported
   * @throws NullPointerException if the value to be encoded is null
   */
  public static String encode(String urlStr, String encoding) throws UnsupportedEncodingException {
    if (null == urlStr || null == encoding) {
      throw new NullPointerException();
    }

    // Check for valid encoding
    "".getBytes(encoding);
    StringBuffer buf = new StringBuffer();
    String acceptable = " .-*_";
    // Holds the start of the current run of characters that need escaping. The whole run is
    // encoded at once, so multi-char code points are converted together.
    int delayed = -1;

    for (int i = 0; i < urlStr.length(); i++) {
      char c = urlStr.charAt(i);

      // ASCII letters, digits and " .-*_" pass through, with space turned into '+'. For example,
      // "a b&c" becomes "a+b%26c".
      if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')
        && acceptable.indexOf(c) <= -1) {
        if (delayed < 0) {
          delayed = i;
        }
      } else {
        if (delayed >= 0) {
          appendEncoded(urlStr.substring(delayed, i), buf, encoding);

          delayed = -1;
        }

        if (c != ' ') {
          buf.append(c);
        } else {
          buf.append('+');
        }
      }
    }

    // Flushes a run that reaches the end of the input.
    if (delayed >= 0) {
      appendEncoded(urlStr.substring(delayed, urlStr.length()), buf, encoding);
    }

    return buf.toString();
  }

  private static void appendEncoded(String newstr, StringBuffer buf, String encoding)
    throws UnsupportedEncodingException {
    byte[] bytes = newstr.getBytes(encoding);

    for (int j = 0; j < bytes.length; j++) {
      buf.append('%');

      String hex = "0123456789ABCDEF";

      // Masking keeps negative bytes from sign-extending, e.g. byte 0xC3 (-61) becomes "%C3". Hex
      // digits are upper case.
      buf.append(hex.charAt((bytes[j] & 0xF0) >> 4));
      buf.append(hex.charAt(bytes[j] & 0x0F));
    }
  }
}
