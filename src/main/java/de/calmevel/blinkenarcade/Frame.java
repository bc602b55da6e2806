/*
 * Holds one frame of an animation: up to 20 rows of pixel values stored by row index, and how long
 * the frame is shown, in milliseconds.
 */
package de.calmevel.blinkenarcade;

public class Frame {
    private byte[][] rows = new byte[20][];
    private int duration;

    public void setRow(int position, byte[] row) {
        rows[position] = row;
    }

    public byte[] getRow(int position) {
        return rows[position];
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
