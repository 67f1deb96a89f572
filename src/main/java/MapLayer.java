import javax.microedition.lcdui.Image;

/**
 * One animation layer of /a.bin, shared by every actor of a kind: the parts of the layer's
 * image, the frames built from them with their boxes, and a sequence of frames for each state.
 */
public final class MapLayer {
    // Which image the layer draws from, as SceneManager.layerImage() numbers them.
    public int imageId;
    // Four bytes a part: source x, source y, width and height in the image.
    public byte[] rects;
    // A frame is a list of 4-byte parts: rect index, flip bits, x offset, y offset.
    public byte[][] frames;
    // Eight bytes a frame: the body box (left, top, right, bottom), then the attack box.
    public byte[] boxes;
    // The number of steps of each state's sequence.
    public byte[] frameCounts;
    // Each state's (frame, duration) pairs.
    public byte[][] sequences;
    public byte[] sequenceFlags;
    // Four values a state: vx, vy, ax, ay.
    public short[] velocities;
    public Image image;

    public int frameAt(int state, int step) {
        return sequences[state][step << 1];
    }

    /**
     * Takes the layer's image from the game's loaded images again, so a layer whose image was
     * dropped can be drawn once more.
     */
    public void reset() {
        image = SceneManager.layerImage(imageId);
    }
}
