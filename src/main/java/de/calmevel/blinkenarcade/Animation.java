/*
 * Loads an animation resource and turns its text markup into Frame objects, reading the stream
 * through one fixed 4 KB buffer. The constructor opens the resource and hands it to readStream,
 * which keeps reading until a "<frame" tag with its closing ">" is buffered. Before the first
 * frame is added, readStream reads the header values, then lets parseFrame consume one frame.
 * parseFrame moves the unread bytes to the start of the buffer and returns their count, so the
 * same buffer carries over from frame to frame. Width, height and bits come only from the header,
 * while looping and loops can also be set by callers.
 */
package de.calmevel.blinkenarcade;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Animation {

    /**
     * A whole frame, from "<frame" to "</frame>", has to fit in these 4096 bytes, because later
     * reads only fill the space after the bytes already held.
     */
    private static final int BUFFER_SIZE = 4*1024;
    /**
     * Frames in file order; whether it is empty decides if the header still has to be parsed.
     */
    private Vector frames = new Vector();
    private int height;
    private int width;
    private int bits;
    private boolean looping;
    private int loops;

    /**
     * The name is resolved by getResourceAsStream, so Main passes an absolute "/name". A missing
     * resource yields a null stream, which leaves the animation with no frames; an IOException
     * becomes a RuntimeException carrying only its message.
     */
    public Animation(String resourceName) {

        InputStream inputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream(resourceName);
            readStream(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            try {
                // Runs after success or failure; an error while closing is ignored.
                if (inputStream!=null) inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    private void readStream(InputStream inputStream) throws IOException {
        if (inputStream==null) return;
        byte[] buffer = new byte[BUFFER_SIZE];

        // Read all data from the file.
        int read = inputStream.read(buffer, 0, BUFFER_SIZE);
        // Turns false once the stream ends before another complete frame tag is buffered; any
        // bytes left over are dropped.
        boolean continue_read = true;
        while (continue_read) {
            boolean foundFrame = false;
            while (!foundFrame) {
                int startFrame = ByteSearch.indexOf(buffer,0,read,"<frame");
                // The ">" is searched from the "<frame" just found, so it must come after that
                // tag.
                int endFrame = startFrame==-1 ? -1 : ByteSearch.indexOf(buffer,startFrame,read,">");
                if (endFrame==-1) {
                    // New bytes are appended after those already held, so nothing buffered is
                    // lost.
                    int ret = inputStream.read(buffer, read, BUFFER_SIZE-read);
                    if (ret==-1) {
                        continue_read = false;
                        break;
                    } else {
                        read = read + ret;
                    }
                } else {
                    foundFrame = true;
                }
            }
            // The header is read from the same buffer that holds the first frame tag, so its
            // attributes must arrive within that first fill.
            if (continue_read && getFrames().isEmpty())
                parseHeader(buffer, read);
            // The returned count becomes the number of valid bytes at the start of the buffer.
            if (continue_read)
                read = parseFrame(buffer, inputStream,0, read);
         }
     }

    /**
     * Expects "<frame" within offset..total, which readStream has already found.
     */
    private int parseFrame(byte[] buffer, InputStream inputStream, int offset, int total) throws IOException {
        // skip till <frame>

        int startFrame = ByteSearch.indexOf(buffer,offset,total,"<frame");
        // Moves the frame start to index 0; with "<frame" at 10 and 300 bytes held, 290 bytes
        // remain.
        System.arraycopy(buffer,startFrame,buffer,0,total-startFrame);
        total = total-startFrame;
        int read;
        int toSeek=0;
        read = total;
        while (true) {

            // Keeps reading until the closing tag is buffered.
            startFrame = ByteSearch.indexOf(buffer,toSeek,total,"</frame>");
            if (startFrame == -1) {
                read = inputStream.read(buffer, total, BUFFER_SIZE-total);
                total = total + read;
            } else {
                break;
            }
        }
        Frame frame = new Frame();

        // get duration
        int durationStart = ByteSearch.indexOf(buffer,toSeek,total,"duration=\"")+"duration=\"".length();
        if (durationStart!=-1) {
            int durationEnd = ByteSearch.indexOf(buffer,durationStart,total,"\"");
            frame.setDuration(ByteSearch.parseInt(buffer,durationStart,durationEnd));
        }

        int startRow = ByteSearch.indexOf(buffer,toSeek,total,"<row>");
        int end = ByteSearch.indexOf(buffer,toSeek,total,"</frame>");
        int rowNum = 0;
        // Rows are taken until the next "<row>" lies past "</frame>"; Frame holds at most 20 of
        // them.
        while ((startRow!=-1) && (startRow < end)) {

            // Each row is the 26 bytes right after "<row>", each passed through
            // ByteSearch.digitValue.
            byte[] row = new byte[26];
            for (int i=0; i<26; i++) {
                row[i] = ByteSearch.digitValue(buffer[startRow+i+"<row>".length()]);
            }
            frame.setRow(rowNum++,row);

            // The search starts one past the current tag so the same "<row>" is not found again.
            startRow = ByteSearch.indexOf(buffer,startRow+1,total,"<row>");
        }

        addFrame(frame);

        // copy the rest to the beginning
        end = ByteSearch.indexOf(buffer,toSeek,total,"</frame>")+"</frame>".length();
        System.arraycopy(buffer,end,buffer,0,total-end);
        return total-end;
    }

    private void addFrame(Frame frame) {
        frames.addElement(frame);
    }

    public Vector getFrames() {
        return frames;
    }

    public int getHeight() {
        return height;
    }

    private void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    private void setWidth(int width) {
        this.width = width;
    }

    public int getBits() {
        return bits;
    }

    private void setBits(int bits) {
        this.bits = bits;
    }

    /**
     * Each value is the text between the quote after the attribute name and the next quote, parsed
     * as an int; the first match in the buffer wins.
     */
    private void parseHeader(byte[] buffer, int total) {

        int valuePosition = ByteSearch.indexOf(buffer, 0, total, "width=\"")+"width=\"".length();
        if (valuePosition!=-1) {
            int endValuePosition = ByteSearch.indexOf(buffer, valuePosition,total, "\"");
            setWidth(ByteSearch.parseInt(buffer, valuePosition,endValuePosition));
        }
        valuePosition = ByteSearch.indexOf(buffer, 0, total, "height=\"")+"height=\"".length();
        if (valuePosition!=-1) {
            int endValuePosition = ByteSearch.indexOf(buffer, valuePosition,total, "\"");
            setHeight(ByteSearch.parseInt(buffer, valuePosition,endValuePosition));
        }
        valuePosition = ByteSearch.indexOf(buffer, 0, total, "bits=\"")+"bits=\"".length();
        if (valuePosition!=-1) {
            int endValuePosition = ByteSearch.indexOf(buffer, valuePosition,total, "\"");
            setBits(ByteSearch.parseInt(buffer, valuePosition,endValuePosition));
        }
        valuePosition = ByteSearch.indexOf(buffer, 0, total, "<loop>")+"<loop>".length();
        // Looping is true only when the text right after "<loop>" begins with "yes".
        boolean looping = valuePosition!=-1 && (buffer[valuePosition]=='y' && buffer[valuePosition+1]=='e' && buffer[valuePosition+2]=='s');
        setLooping(looping);

    }

    /**
     * Main uses this to override the header value for playlist entries that carry a loop count.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public int getLoops() {
        return loops;
    }
}
