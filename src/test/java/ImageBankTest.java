import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * ImageBank parsing and palette drawing, and TextPager line breaks, on small hand-built banks and
 * strings.
 */
public class ImageBankTest {

    /** One 1x1 module, one frame with its module at (5, 7) and rect 9x3, one animation. */
    static final byte[] BANK = {
        0, 0, 0, 0, 0, 0,          // unused, format flags
        1, 0, 0, 1, 1,             // one image module, 1x1
        1, 0, 0, 5, 7, 0,          // one frame-module: module 0 at (5, 7)
        1, 0, 1, 0, 0, 0,          // one frame: one frame-module from 0
        0, 0, 9, 3,                // its rect
        1, 0, 0, 1, 0, 0, 0,       // one anim-frame: frame 0, time 1
        1, 0, 1, 0, 0, 0,          // one animation: one anim-frame from 0
        (byte) 0x88, (byte) 0x88, 1, 1, 0, 0, 0, 0, // ARGB palette of one colour
        2, 0x56, 1, 0, 0           // 8-bit pixels: module 0 has one byte
    };

    /** Modules 1, 2 and 3 wide, one frame holding module 0 at (0, 0), two one-colour palettes. */
    static final byte[] MODULES = {
        0, 0, 0, 0, 0, 0,
        3, 0, 0, 1, 1, 0, 2, 1, 0, 3, 1,
        1, 0, 0, 0, 0, 0,
        1, 0, 1, 0, 0, 0,
        0, 0, 0, 0,
        0, 0, 0, 0,                // no anim-frames, no animations
        (byte) 0x88, (byte) 0x88, 2, 1, 0x11, 0x11, 0x11, (byte) 0xFF, 0x22, 0x22, 0x22, (byte) 0xFF,
        2, 0x56, 1, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 0
    };

    @Test
    public void parsesModulesFramesAndAnimations() {
        ImageBank bank = new ImageBank();
        bank.load(BANK, 0);
        assertEquals(1, bank.getTileCount(0));
        assertEquals(5, bank.getTileOffsetX(0, 0));
        assertEquals(7, bank.getTileOffsetY(0, 0));
        assertEquals(9, bank.getRectWidth(0));
        assertEquals(3, bank.getRectHeight(0));
        assertEquals(1, bank.getFrameWidth(0));
        assertEquals(1, bank.getFrameCount(0));
        assertEquals(1, bank.getFrameDuration(0, 0));
    }

    @Test
    public void mappedModulesAndOtherPalettesDraw() throws Exception {
        ImageBank bank = new ImageBank();
        bank.load(MODULES, 0);
        bank.loadPaletteMap(1, new byte[] {0, 0, 1, 0, 1, 0, 2, 0});   // 0 -> 1 and 1 -> 2
        bank.enablePaletteMap(1);
        int[] bounds = new int[4];
        bank.measureFrame(bounds, 0, 0, 0, 0);
        // Palette map 1 sends module 0 to module 1, which is 2 wide. It is not mapped again to
        // module 2, which is 3 wide.
        assertEquals(2, bounds[2]);                // module 1, mapped once
        Phone.startGame();
        ImageBank sheet = new ImageBank();
        sheet.loadImage(MODULES, 0, 0, false);
        // The sheet draws with palette 1, whose one colour is 0xFF222222.
        sheet.setActivePalette(1);                         // images of every palette, the pixels cleared
        assertEquals(0xFF222222, draw(g -> sheet.drawPiece(0, 0, 0, 0, 0, 0))[0]);
    }

    @Test
    public void textLinesAfterMarkersAndUnspacedText() throws Exception {
        Phone.startGame();
        TextPager pager = new TextPager();
        // a color marker just before a line break leaves the next line where it starts
        assertArrayEquals(page(pager, "AB\n\r1CD", -1), page(pager, "AB\r1\nCD", -1));
        // Only checks that this text draws without failing.
        page(pager, "\nA^^B", 153);                // an empty forced line after a leading break
        char[] word = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        // 26 letters with no space measure as tall as one letter: an unspaced word is never split
        // across lines.
        assertEquals(TextPager.measureHeight(word, 0, 1, 115), TextPager.measureHeight(word, 0, word.length, 115));
    }

    interface Paint {
        void on(Graphics g);
    }

    /** The pixels of a black 176 x 40 image after paint. */
    static int[] draw(Paint paint) {
        Image image = Image.createImage(176, 40);
        Graphics g = image.getGraphics();
        g.fillRect(0, 0, 176, 40);
        // ImageBank draws through the Graphics set here, so it is set before paint runs.
        ImageBank.setGraphics(g);
        paint.on(g);
        int[] pixels = new int[176 * 40];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 40);
        return pixels;
    }

    /** text as one page, drawn unwrapped (width < 0) or wrapped at width. */
    static int[] page(TextPager pager, String text, int width) {
        char[] c = text.toCharArray();
        pager.setTextSlice(c, 0, c.length);
        return draw(g -> pager.drawPageWrapped(g, c, 0, 4, 4, width));
    }
}
