package de.calmevel.blinkenarcade;

/**
 * Searches and parses ASCII text in byte buffers. Ranges are start inclusive, end exclusive.
 */
public class ByteSearch {

    /**
     * Returns the index in buffer where text first stands wholly inside start..end, or -1.
     */
    public static int indexOf(byte[] buffer, int start, int end, String text) {
        int length = text.length();
        for (int i=start; i+length<=end; i++) {
            int j = 0;
            while (j<length && buffer[i+j]==text.charAt(j)) {
                j++;
            }
            if (j==length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the decimal number written in start..end.
     */
    public static int parseInt(byte[] buffer, int start, int end) {
        int value = 0;
        for (int i=start; i<end; i++) {
            value = value*10 + buffer[i]-'0';
        }
        return value;
    }

    /**
     * Returns the value of one hex digit, 0-9 and a-f in either case.
     */
    public static byte digitValue(byte b) {
        return (byte)Character.digit((char)b, 16);
    }
}
