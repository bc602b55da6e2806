/*
 * Loads two bundled animations through Animation and checks the parsed header, the frame count and
 * durations, and single cell values read from hex digits. A resource that cannot be found must
 * give an empty animation of size zero rather than throw.
 */
package de.calmevel.blinkenarcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimationTest {

    @Test
    public void readsHeaderFramesAndCells() {
        Animation sweep = new Animation("/sweep");
        assertEquals(26, sweep.getWidth());
        assertEquals(20, sweep.getHeight());
        assertEquals(4, sweep.getBits());
        assertFalse(sweep.isLooping());
        assertEquals(3, sweep.getFrames().size());
        // Frames come back untyped from the Vector, so each one is cast to Frame.
        Frame first = (Frame)sweep.getFrames().elementAt(0);
        Frame last = (Frame)sweep.getFrames().elementAt(2);
        assertEquals(400, first.getDuration());
        assertEquals(400, last.getDuration());
        // Row 0 of the first frame reads 0123456789abcdef0123456789.
        assertEquals(0, first.getRow(0)[0]);
        assertEquals(15, first.getRow(0)[15]);
        assertEquals(9, first.getRow(0)[25]);
        // Row 19 is the last row, since the header gives a height of 20.
        assertEquals(13, last.getRow(19)[0]);
        assertTrue(new Animation("/pulse").isLooping());
    }

    @Test
    public void missingResourceGivesNoFramesAndZeroSize() {
        Animation missing = new Animation("/no-such-animation");
        assertEquals(0, missing.getFrames().size());
        assertEquals(0, missing.getWidth());
        assertEquals(0, missing.getHeight());
    }
}
