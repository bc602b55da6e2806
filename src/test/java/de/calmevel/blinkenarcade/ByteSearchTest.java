/*
 * Runs ByteSearch on one fixed ASCII buffer: indexOf must find text only when it fits wholly
 * between start and end, and parseInt and digitValue must read decimal runs and hex digits.
 */
package de.calmevel.blinkenarcade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteSearchTest {

    private static final byte[] TEXT = "12:intro;outro".getBytes();

    @Test
    public void findsTextOnlyWhollyInsideTheRange() {
        assertEquals(8, ByteSearch.indexOf(TEXT, 0, TEXT.length, ";"));
        assertEquals(3, ByteSearch.indexOf(TEXT, 3, TEXT.length, "intro"));
        // Starting at 4 skips the only "intro", which begins at 3.
        assertEquals(-1, ByteSearch.indexOf(TEXT, 4, TEXT.length, "intro"));
        // end is exclusive
        assertEquals(-1, ByteSearch.indexOf(TEXT, 0, 8, ";"));
        // An end below start never enters the loop, so the result is -1 and no byte is read.
        assertEquals(-1, ByteSearch.indexOf(TEXT, 0, -1, ";"));
    }

    @Test
    public void parsesDecimalsAndHexDigits() {
        assertEquals(12, ByteSearch.parseInt(TEXT, 0, 2));
        assertEquals(0, ByteSearch.digitValue((byte)'0'));
        assertEquals(10, ByteSearch.digitValue((byte)'a'));
        // Upper case hex letters give the same values as lower case.
        assertEquals(15, ByteSearch.digitValue((byte)'F'));
    }
}
