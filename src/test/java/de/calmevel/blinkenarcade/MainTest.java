/*
 * Runs the Main MIDlet inside MicroEmulator's headless host and finds out which frame is on
 * screen. It samples the centre pixel of each cell of a 26 by 20 grid and compares it with every
 * frame of pulse and sweep, coloured the way PlayerCanvas colours them. start launches the MIDlet
 * and waits for a PlayerCanvas, nextFrame polls shownFrame until the screen changes, and press
 * clicks soft buttons through the input method. The tests cover the order of screens at start-up,
 * the order and timing of frames, timing after the player is hidden and shown again, and what OK
 * and Exit do.
 */
package de.calmevel.blinkenarcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.j2se.J2SESoftButton;

/**
 * Starts Main in MicroEmulator's Headless host, as the README starts it in the window, and reads
 * the emulator's screen.
 */
public class MainTest {

    /**
     * Parallel to ANIMATIONS: shownFrame uses one index for both arrays, so the two orders must
     * match.
     */
    private static final String[] NAMES = {"pulse", "sweep"};
    /**
     * Loaded from the same resources the MIDlet plays and used as the reference for how each frame
     * should look.
     */
    private static final Animation[] ANIMATIONS = {new Animation("/pulse"), new Animation("/sweep")};

    @BeforeClass
    public static void headless() {
        // Set before any test starts the emulator, so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Starts the MIDlet and returns the displayables it showed until the player came up.
     */
    private static Vector start() throws InterruptedException {
        Headless.main(new String[] {"--appclassloader", "system", Main.class.getName()});
        Vector shown = new Vector();
        // Polls for at most five seconds. A class is recorded only the first time it is current,
        // so shown lists distinct displayable classes in the order they first appeared.
        long deadline = System.currentTimeMillis() + 5000;
        while (!(current() instanceof PlayerCanvas) && System.currentTimeMillis() < deadline) {
            Displayable now = current();
            if (now != null && !shown.contains(now.getClass())) {
                shown.addElement(now.getClass());
            }
            Thread.sleep(1);
        }
        // Appended even after a timeout, so the caller's lastElement check shows whatever was
        // current at the end.
        shown.addElement(current().getClass());
        return shown;
    }

    private static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /**
     * The colour PlayerCanvas's palette gives a 4 bit cell value.
     */
    private static int colour(int value) {
        // Worked example: value 4 gives shade 64, red 128+64=192, green 128 and blue 0, which is
        // 0xC08000. Value 15 gives shade 240 and 0xFFFFE0. Value 0 gives black.
        int shade = value << 4;
        int red = shade < 64 ? 3*shade : shade < 128 ? 128+shade : 255;
        return red << 16 | Math.min(2*shade, 255) << 8 | 2*Math.max(0, shade-128);
    }

    /**
     * Names the frame whose every cell is on the screen, e.g. "sweep 0", or returns null.
     */
    private static String shownFrame() {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage screen = (BufferedImage)((J2SEMutableImage)display.getDisplayImage()).getImage();
        Rectangle paintable = display.getDisplayPaintable();
        Displayable canvas = current();
        // Integer division gives the largest cell size at which 26 columns and 20 rows fit. The
        // leftover pixels are split evenly as margins.
        int cellWidth = canvas.getWidth()/26;
        int cellHeight = canvas.getHeight()/20;
        // paintable.x moves from canvas coordinates into the device screen image. The half cell
        // aims at each cell's centre, away from its edges.
        int left = paintable.x + (canvas.getWidth() - 26*cellWidth)/2 + cellWidth/2;
        int top = paintable.y + (canvas.getHeight() - 20*cellHeight)/2 + cellHeight/2;
        // The whole screen is read once into a row-major array and indexed as y*width + x.
        int[] pixels = screen.getRGB(0, 0, screen.getWidth(), screen.getHeight(), null, 0, screen.getWidth());
        for (int a=0; a<ANIMATIONS.length; a++) {
            for (int f=0; f<ANIMATIONS[a].getFrames().size(); f++) {
                Frame frame = (Frame)ANIMATIONS[a].getFrames().elementAt(f);
                boolean same = true;
                for (int row=0; row<20 && same; row++) {
                    for (int col=0; col<26 && same; col++) {
                        int pixel = pixels[(top + row*cellHeight)*screen.getWidth() + left + col*cellWidth];
                        // Alpha is masked off because the palette gives only RGB. The comparison
                        // stops at the first mismatch, and the first matching frame in NAMES order
                        // wins.
                        same = (pixel & 0xFFFFFF) == colour(frame.getRow(row)[col]);
                    }
                }
                if (same) {
                    return NAMES[a] + " " + f;
                }
            }
        }
        return null;
    }

    /**
     * Waits up to two seconds for a frame other than the one given to be shown, and names it.
     */
    private static String nextFrame(String shown) throws InterruptedException {
        // Returns null on timeout. Passing null as shown accepts any recognised frame, which is
        // how the tests wait for the first one.
        long deadline = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < deadline) {
            String frame = shownFrame();
            if (frame != null && !frame.equals(shown)) {
                return frame;
            }
            // Polling every 5 ms means a change is seen a few milliseconds late, plus the time
            // shownFrame takes.
            Thread.sleep(5);
        }
        return null;
    }

    /**
     * Presses the soft button that holds the command labelled label, as a user does.
     */
    private static void press(String label) {
        Vector buttons = DeviceFactory.getDevice().getSoftButtons();
        for (int i=0; i<buttons.size(); i++) {
            J2SESoftButton button = (J2SESoftButton)buttons.elementAt(i);
            Command command = button.getCommand();
            if (command != null && command.getLabel().equals(label)) {
                J2SEInputMethod input = (J2SEInputMethod)DeviceFactory.getDevice().getInputMethod();
                // A press followed by a release makes one full click of the button.
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                return;
            }
        }
        // Fails the test when no soft button on the current screen holds that command.
        throw new AssertionError("no soft button holds " + label);
    }

    @Test
    public void startShowsLoadingThenFirstFrame() throws Exception {
        Vector shown = start();
        // The loading screen must be the first displayable seen and the player the last.
        assertEquals(LoadingCanvas.class, shown.firstElement());
        assertEquals(PlayerCanvas.class, shown.lastElement());
        assertEquals("pulse 0", nextFrame(null));
    }

    @Test
    public void playsEntriesInTurnAtFrameDurations() throws Exception {
        start();
        // "2:pulse" plays two passes, "sweep" one since its header says no loop, then pulse again.
        String[] expected = {"pulse 0", "pulse 1", "pulse 2", "pulse 0", "pulse 1", "pulse 2",
                "sweep 0", "sweep 1", "sweep 2", "pulse 0"};
        String frame = nextFrame(null);
        // Timing starts when the first frame is seen, so each gap measures how long the previous
        // frame stayed on screen.
        long shownAt = System.currentTimeMillis();
        assertEquals(expected[0], frame);
        for (int i=1; i<expected.length; i++) {
            // The duration belongs to the frame about to be replaced: 250 ms for pulse and 400 ms
            // for sweep.
            int duration = frame.startsWith("pulse") ? 250 : 400;
            frame = nextFrame(frame);
            long now = System.currentTimeMillis();
            assertEquals(expected[i], frame);
            long shownFor = now - shownAt;
            // A frame may end up to 50 ms early or 150 ms late. For example, a pulse frame shown
            // for 260 ms passes because 200 < 260 < 400.
            assertTrue(expected[i-1] + " shown " + shownFor + " ms", shownFor > duration-50 && shownFor < duration+150);
            shownAt = now;
        }
    }

    @Test
    public void hiddenAndShownAgainKeepsFrameDurations() throws Exception {
        start();
        // Waits past the first frame so that the interruption falls inside a running frame rather
        // than at start-up.
        String frame = nextFrame(nextFrame(null));
        // Another screen shows for a moment, as when the system interrupts, well within the frame.
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable player = current();
        display.setCurrent(new Form("Interrupted"));
        Thread.sleep(50);
        // The same player object is shown again, not a new canvas.
        display.setCurrent(player);
        // The paint on showing draws the next frame, then each frame keeps its duration.
        frame = nextFrame(frame);
        // Timing restarts from the frame drawn after the player is shown again.
        long shownAt = System.currentTimeMillis();
        for (int i=0; i<3; i++) {
            int duration = frame.startsWith("pulse") ? 250 : 400;
            frame = nextFrame(frame);
            long now = System.currentTimeMillis();
            // Only the lower bound is checked here. The null check keeps startsWith from failing
            // on the next pass.
            assertTrue(frame + " after " + (now - shownAt) + " ms", frame != null && now - shownAt > duration-50);
            shownAt = now;
        }
    }

    @Test
    public void okRestartsAtFrameStartAndSkipsInMidAnimation() throws Exception {
        start();
        String frame = nextFrame(null);
        while (!"pulse 2".equals(frame)) {
            frame = nextFrame(frame);
        }
        // The last frame is drawn, so the next paint is frame 0: OK starts pulse over.
        press("OK");
        // Pressing OK on the last frame restarts pulse at frame 0 rather than moving on to sweep.
        assertEquals("pulse 0", nextFrame(frame));
        assertEquals("pulse 1", nextFrame("pulse 0"));
        press("OK");
        // Pressing OK in the middle of pulse jumps straight to the next entry, sweep.
        assertEquals("sweep 0", nextFrame("pulse 1"));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        start();
        press("Exit");
        long deadline = System.currentTimeMillis() + 2000;
        // isLauncher turns true once the MIDlet is destroyed and the emulator is back at its
        // launcher. It is polled for up to two seconds.
        while (!MIDletBridge.getMIDletContext().isLauncher() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(MIDletBridge.getMIDletContext().isLauncher());
    }
}
