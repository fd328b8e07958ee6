/*
 * Orders record-store records by reading both byte arrays as little-endian two-byte characters and
 * comparing them pair by pair after upper-casing, stopping at the first difference or a NUL
 * character; records that match over their common even length compare equal.
 */
package uk.co.velmefen.chordgenie;

import javax.microedition.rms.RecordComparator;

public final class CaseInsensitiveComparator implements RecordComparator {
  public final int compare(byte octets1[], byte octets2[]) {
    int oidx1 = 0;
    int octet1 = 0;
    int oidx2 = 0;
    int octet2 = 0;
    int end = Math.min(octets1.length, octets2.length);
    // An odd shared length drops its last byte so each step reads whole pairs; lengths 5 and 8
    // give end 4, two characters.
    if (end % 2 != 0) {
      end--;
    }
    while (oidx1 < end) {
      octet1 = octets1[oidx1++] & 0xff;
      octet1 = octet1 | (octets1[oidx1++] << 8);
      // The cast keeps only the low 16 bits, clearing the sign bits the unmasked high byte can
      // spread above bit 15.
      octet1 = (char) octet1;
      octet2 = octets2[oidx2++] & 0xff;
      octet2 = octet2 | (octets2[oidx2++] << 8);
      octet2 = (char) octet2;
      if (Character.toUpperCase((char) octet1) < Character.toUpperCase((char) octet2)) {
        return -1;
      }
      if (Character.toUpperCase((char) octet1) > Character.toUpperCase((char) octet2)) {
        return 1;
      }
      if (Character.toUpperCase((char) octet1) == '\0'
          || Character.toUpperCase((char) octet2) == '\0') {
        return 0;
      }
    }
    return 0;
  }
}
