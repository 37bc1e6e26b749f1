import static org.junit.Assert.*;

import org.junit.Test;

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

    @Test
    public void parsesModulesFramesAndAnimations() {
        ImageBank bank = new ImageBank();
        bank.load(BANK, 0);
        assertEquals(1, bank.getTileCount(0));
        assertEquals(5, bank.getOffsetX(0, 0));
        assertEquals(7, bank.getOffsetY(0, 0));
        assertEquals(9, bank.getAnchorX(0));
        assertEquals(3, bank.getAnchorY(0));
        assertEquals(1, bank.getFrameWidth(0));
        assertEquals(1, bank.getPieceIndex(0));
        assertEquals(1, bank.getPieceSubIndex(0, 0));
    }
}
