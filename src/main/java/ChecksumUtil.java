public final class ChecksumUtil {
  /**
   * Returns the CRC-16 of b starting at offset off with length len
   * as an unsigned 16-bit integer.
   * @param b a byte array.
   * @param off the array offset
   * @param len the number of bytes to checksum
   * @return the CRC-16 as a 16-bit integer.
   */
  public static int crc16(byte[] b, int off, int len) {
    int crc = 0x0000;
    int polynom = 0x1021;
    for (int i = off; i < off + len; i++) {
      int data = b[i];
      crc ^= (data << 8);

      for (int n = 8; n != 0; n--) {
        if ( (crc & 0x8000) != 0) {
          crc = (crc << 1) ^ polynom;
        }
        else {
          crc <<= 1;
        }
      }
    }
    return crc & 0xFFFF;
  }

  //shift chars (ROT47 rules)
  public static String rotateChars(String source) {
    StringBuffer sout = new StringBuffer();
    char ic;
    for (int i = 0; i < source.length(); i++) {
      ic = source.charAt(i);
      if (ic != ' ') {
        ic += 47;
        if (ic > 126)
          ic -= 94;
      }
      sout.append(ic);
    }
    return sout.toString();
  }
}
