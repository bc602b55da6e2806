/*
 * Shows white status text on a black screen while the playlist loads, and starts that loading on
 * its own first paint.
 */
package de.calmevel.blinkenarcade;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas extends Canvas {

    Main main;
    boolean started;
    private String status;

    public LoadingCanvas(Main main) {
        this.main = main;
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(0x00000000);
        graphics.fillRect(0,0,getWidth(),getHeight());
        graphics.setColor(0x00FFFFFF);

        graphics.drawString(status==null ? "Loading..." : status,10,getHeight()/2,Graphics.LEFT|Graphics.BASELINE);
        // started makes the load run once. Running it on a timer thread 10 ms later lets this
        // paint finish so the text appears, and each setStatus call during loading repaints it.
        if (!started) {
            started = true;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    main.loadPlaylist();
                    // Its one task is done, so the timer's thread ends.
                    timer.cancel();
                }
            },10);

        }
    }

    public void setStatus(String status) {
        this.status = status;
        repaint();
    }
}
