/*
 * MIDlet entry point: startApp shows a LoadingCanvas, whose first paint calls loadPlaylist on a
 * timer thread. loadPlaylist reads the "/playlist" resource as ';'-separated entries and passes
 * each to loadEntry, which builds an Animation and appends it to animations. If any were loaded, a
 * PlayerCanvas shows the first one, and from then on it asks nextAnimation for the following one,
 * cycling through the list. Exit ends the MIDlet; OK asks the player to restart.
 */
package de.calmevel.blinkenarcade;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet class
 */
public class Main extends MIDlet implements CommandListener {

    private Command           exitCommand   = new Command("Exit", Command.BACK, 2);
    private Command           okCommand   = new Command("OK", Command.OK, 2);

    private Display           display       = Display.getDisplay(this);
    /**
     * Animations in playlist order; currentIndex marks the one playing.
     */
    private Vector animations =  new Vector();
    private int currentIndex;
    private LoadingCanvas loadingCanvas;
    private PlayerCanvas playerCanvas;


    /**
     * Constructor of MIDlet
     */
    public Main() {

    }

    /**
     * Start application
     */
    public void startApp() {

        loadingCanvas = new LoadingCanvas(this);
        loadingCanvas.addCommand(exitCommand);
        loadingCanvas.setCommandListener(this);
        display.setCurrent(loadingCanvas);

    }

    public void loadPlaylist() {
        // Each entry, plus any bytes buffered after it, must fit in these 1024 bytes.
        byte[] chars = new byte[1024];
        try {


            InputStream inputStream = getClass().getResourceAsStream("/playlist");
            int read = inputStream.read(chars,0,1024);
            boolean continue_read = true;
            while (continue_read)
            {
                // read until the buffer holds a complete entry
                while (ByteSearch.indexOf(chars, 0, read, ";") == -1) {
                    int ret = inputStream.read(chars, read, 1024-read);
                    if (ret==-1) {
                        continue_read = false;
                        break;
                    }
                    read = read + ret;
                }
                if (read!=-1) {
                    int end = ByteSearch.indexOf(chars, 0, read, ";");
                    // When the stream ends without a final ';', the remaining bytes form the last
                    // entry and reading stops.
                    if (end==-1) {
                        loadEntry(chars, 0, read);
                        continue_read = false;
                    } else {
                        loadEntry(chars, 0, end);
                        // Bytes after the ';' move to the front; "a;bc" with 4 bytes read gives
                        // end 1, copies 2 bytes and leaves read at 2.
                        System.arraycopy(chars,end+1,chars,0,read-end-1);
                        read = read-end-1;
                    }
                }

            }
            inputStream.close();
        }  catch (IOException e) {
        }
        // With nothing loaded, the loading screen stays up.
        if (!animations.isEmpty()) {
            playerCanvas = new PlayerCanvas(this);
            playerCanvas.addCommand(exitCommand);
            playerCanvas.addCommand(okCommand);
            playerCanvas.setCommandListener(this);
            currentIndex = 0;
            Animation animation = (Animation)animations.elementAt(0);
            playerCanvas.setAnimation(animation);
            display.setCurrent(playerCanvas);
        }


    }

    /**
     * end is exclusive. "3:intro" loads "/intro" as looping with 3 loops, which PlayerCanvas
     * treats as three passes before moving on. Without ':', looping comes from the file's header.
     * Whitespace around an entry, such as a line break, is skipped, and a blank entry loads nothing.
     */
    private void loadEntry(byte[] chars, int start, int end) {
        while (start<end && chars[start]<=' ') start++;
        while (end>start && chars[end-1]<=' ') end--;
        if (start==end) return;
        int separator = ByteSearch.indexOf(chars,start,end,":");
        Animation animation;
        if  (separator == -1) {
            loadingCanvas.setStatus("Loading "+new String(chars,start,end-start));
            animation = new Animation("/"+new String(chars,start,end-start));
        } else {
            loadingCanvas.setStatus("Loading "+new String(chars,separator+1,end-separator-1));
            // The text before ':' is the loop count.
            int loops = ByteSearch.parseInt(chars,start, separator);
            animation = new Animation("/"+new String(chars,separator+1,end-separator-1));
            animation.setLooping(true);
            animation.setLoops(loops);
        }
        animations.addElement(animation);
    }

    /**
     * Pause application
     */
    public void pauseApp() {

    }

    /**
     * Destroy application
     */
    public void destroyApp(boolean unconditional) {

    }

    /**
     * Handle commands
     * 
     * @param command Command
     * @param displayable Displayable
     */
    public void commandAction(Command command, Displayable displayable) {

        // exit command
        if (command == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (command == okCommand) {
            // okCommand is added only to playerCanvas, so playerCanvas exists whenever this branch
            // runs.
            playerCanvas.restart();
        }

    }

    /**
     * Wraps around: with three animations, index 2 goes back to 0, and a single animation is
     * returned again each time.
     */
    public Animation nextAnimation() {
        currentIndex++;
        if (currentIndex>=animations.size()) {
            currentIndex=0;
        }

        return (Animation)animations.elementAt(currentIndex);
    }

}
