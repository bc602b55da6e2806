/*
 * Plays an animation as a grid of shaded cells scaled to fit the screen. Each paint draws one
 * frame, then schedules the next paint on a timer after that frame's duration. pixelBuffer
 * remembers the last value drawn in each cell, so only changed cells are redrawn, and setting it
 * to null forces a black fill and a full redraw. After the last frame, loopCount decides whether
 * to fetch the next animation from Main. Pixel values are scaled to shades 0 to 255 and coloured
 * through palette.
 */
package de.calmevel.blinkenarcade;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PlayerCanvas extends Canvas {

    private  Animation animation;
    private  int frameIndex;
    private  int cellWidth;
    private  int cellHeight;
    private  int offsetX;
    private  int offsetY;
    private  Timer timer = new Timer();
    private  TimerTask frameTask;
    private  byte[] pixelBuffer;
    /**
     * Indexed as [channel][shade], with red, green and blue as channels 0 to 2.
     */
    private int[][] palette = new int[3][256];
    private int loopCount;
    private Main main;


    /**
     * Only asks for a repaint, so all frame advancing happens inside paint.
     */
    private static class FrameTask extends TimerTask {
        private final PlayerCanvas canvas;

        private FrameTask(PlayerCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            canvas.repaint();
        }
    }

    public PlayerCanvas(Main main) {
        // color ramp from black over red and yellow to white
        for (int i=0; i<256; i++) {
            // Shade 100 gives red 228, green 200, blue 0; shade 200 gives 255, 255, 144.
            palette[0][i] = i < 64 ? 3*i: i <128 ? 128+i : 255;
            palette[1][i] = Math.min(2*i,255);
            palette[2][i] = 2*Math.max(0,i-128);
        }
        this.main = main;
    }

    public void paint(Graphics graphics) {

        if (pixelBuffer == null) {
            graphics.setColor(0x00000000);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // Zero matches the black fill, so cells with value 0 are left undrawn on a fresh
            // screen.
            pixelBuffer = new byte[getHeight() * getWidth()];
            for (int row=0; row<animation.getHeight(); row++) {
                for (int col=0; col<animation.getWidth(); col++) {
                    pixelBuffer[row*animation.getWidth()+col] = 0;
                }
            }
        }

        long startTime = System.currentTimeMillis();
        // This frame's duration sets the wait below, even if the animation is switched further
        // down.
        Frame frame = (Frame)animation.getFrames().elementAt(frameIndex);

        for (int row=0; row< animation.getHeight(); row++) {
            byte[] chunk = frame.getRow(row);
            for (int j=0; j<animation.getWidth(); j++) {
                byte pixel = chunk[j];
                if (pixel != pixelBuffer[row*animation.getWidth()+j]) {
                    pixelBuffer[row*animation.getWidth()+j] = pixel;
                    drawCell(graphics, j, row, toShade(pixel));
                }
            }
        }
        frameIndex++;
        if (frameIndex >= animation.getFrames().size()) {
            frameIndex = 0;
            loopCount++;
            // A non-looping animation advances after one pass. A looping one advances after loops
            // passes, or 5 passes when loops is 0.
            if  (!animation.isLooping() || loopCount >= (animation.getLoops()==0 ? 5 :animation.getLoops()) ) {
                animation = main.nextAnimation();
                setAnimation(animation);
            }
        }

        // Waits the frame's duration minus the painting time, never less than zero. A 100 ms frame
        // that took 30 ms to paint waits 70 ms. A paint the system asks for replaces the pending
        // task, so only one loop runs.
        if (frameTask != null) {
            frameTask.cancel();
        }
        frameTask = new FrameTask(this);
        timer.schedule(frameTask,Math.max(0,frame.getDuration()-(System.currentTimeMillis()-startTime)));
    }

    /**
     * Another screen may have drawn over this one, so the next paint redraws every cell.
     */
    protected void showNotify() {
        pixelBuffer = null;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
        frameIndex = 0;
        // Cells get whole pixel sizes and the remainder is split into margins: 176 pixels across
        // 26 columns gives 6-pixel cells and an offset of (176-156)/2 = 10.
        cellWidth = getWidth()/animation.getWidth();
        cellHeight = getHeight()/animation.getHeight();
        offsetX = (getWidth()  - cellWidth*animation.getWidth())/2;
        offsetY = (getHeight() - cellHeight*animation.getHeight())/2;
        pixelBuffer = null;
        loopCount = 0;
    }


    private int toShade(byte pixel) {
        // The shift is 8 minus bits, so with bits 4 a pixel of 15 becomes 240.
        return pixel << 8-animation.getBits();
    }

    private void drawCell(Graphics graphics, int x, int y, int shade) {
        // The one-pixel border is drawn at half the shade and the inside at the full shade.
        graphics.setColor(palette[0][shade/2],palette[1][shade/2],palette[2][shade/2]);
        graphics.drawRect(x*cellWidth+offsetX,y*cellHeight+offsetY,cellWidth-1,cellHeight-1);
        graphics.setColor(palette[0][shade],palette[1][shade],palette[2][shade]);
        graphics.fillRect(x*cellWidth+offsetX+1,y*cellHeight+offsetY+1,cellWidth-2,cellHeight-2);
    }

    public void restart() {
        // A cancelled Timer cannot schedule again, so a new one replaces it, which also drops the
        // pending frame task. If the current animation has already started, play moves on to the
        // next one, and the repaint starts a fresh chain of frames.
        timer.cancel();
        timer = new Timer();
        if (frameIndex != 0) {
            animation = main.nextAnimation();
            setAnimation(animation);
        }
        repaint();
    }
}
