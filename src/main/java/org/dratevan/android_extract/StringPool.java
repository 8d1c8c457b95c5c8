package org.dratevan.android_extract;

/**
 * A fixed 512-slot cache from char ranges to Strings. A colliding entry overwrites its slot, so
 * equal content is not guaranteed to return the same instance.
 */
public final class StringPool {

  private final String pool[] = new String[512];

  /**
   * Returns true if the pooled string has the same content as the given range of the array.
   */
  private static boolean contentEquals(String pooled, char[] array, int start, int length) {
    if (pooled.length() != length)
      return false;

    for (int i = 0; i < length; i++) {
      if (array[start + i] != pooled.charAt(i))
        return false;
    }

    return true;
  }

  /**
   * Returns an interned substring of {@code array}.
   */
  public String get(char[] array, int start, int length) {
    int hashCode = 0;
    for (int i = start; i < start + length; i++) {
      hashCode = (31 * hashCode) + array[i];
    }
    // Mixing high bits into low ones spreads the hash before masking. The mask keeps only the low
    // nine bits and works only because the pool length is a power of two.
    hashCode ^= (hashCode >>> 20) ^ (hashCode >>> 12);
    hashCode ^= (hashCode >>> 7) ^ (hashCode >>> 4);
    hashCode &= (pool.length - 1);

    String pooled = pool[hashCode];
    if (pooled == null || !contentEquals(pooled, array, start, length)) {
      pooled = new String(array, start, length);
      pool[hashCode] = pooled;
    }
    return pooled;
  }
}
