import java.io.InputStream;
import java.lang.reflect.Proxy;
import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: the phone without its window. install() gives MicroEmulator's bridge record stores
 * in memory, the jar's resources and the JAD's MIDlet-Version; startGame() also installs a
 * 176 x 220 J2SE device (so Canvas and Image work headless) and creates the MIDlet, which creates
 * Game and its title scene. Tests then tick Game.update() and press keys by their mask bits.
 */
final class Phone {

    static final String VERSION = "1.0.0";
    /** Set when the MIDlet asks to end. */
    static boolean destroyed;
    private static J2SEDeviceDisplay display;

    private Phone() {
    }

    static void install() {
        // A new manager on each install, so every startGame begins with empty record stores.
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        // Any MicroEmulator method not listed returns null. Methods with a primitive return type
        // need a real value, because a proxy that returns null for them throws
        // NullPointerException; hence checkPermission returns 1.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRecordStoreManager": return stores;
                        case "getResourceAsStream": return Phone.class.getResourceAsStream((String) args[0]);
                        // Only MIDlet-Version has a value. Every other application property reads
                        // as null.
                        case "getAppProperty": return "MIDlet-Version".equals(args[0]) ? VERSION : null;
                        case "checkPermission": return 1;
                        case "notifyDestroyed": destroyed = true; return null;
                        default: return null;
                    }
                }));
    }

    /** A fresh bridge and device, and a new MIDlet with its Game; returns the MIDlet. */
    static GloftNNJA startGame() throws Exception {
        // Set before any AWT toolkit is created; the property has no effect once AWT has read it.
        System.setProperty("java.awt.headless", "true");
        install();
        destroyed = false;
        // A new MIDlet runs in a fresh VM: the flags the title's key codes set start clear.
        Game.running = true;
        Game.needsRedraw = false;
        GameMenu.startRequested = false;
        // The field is private, so it is reset through reflection.
        java.lang.reflect.Field unlocked = GameMenu.class.getDeclaredField("extraUnlocked");
        unlocked.setAccessible(true);
        unlocked.set(null, false);
        final FontManager fonts = new J2SEFontManager();
        final InputMethod input = new J2SEInputMethod();
        EmulatorContext context = new EmulatorContext() {
            // A screen that drops repaint requests (the MIDlet's display may be made current).
            final DisplayComponent screen = (DisplayComponent) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                    new Class[] {DisplayComponent.class}, (proxy, method, args) -> null);
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // Must be assigned before DeviceImpl.create below, because the context's getDeviceDisplay
        // returns this field.
        display = new J2SEDeviceDisplay(context);
        // The colours MicroEmulator's own screens (shown when the MIDlet is made current) read.
        display.setBackgroundColor(new org.microemu.device.impl.Color(0xFFFFFF));
        display.setForegroundColor(new org.microemu.device.impl.Color(0));
        DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
        return new GloftNNJA();
    }

    /** n ticks of the game loop. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            Game.update();
        }
    }

    /** Presses and releases the keys of mask (Game's key bits) around one tick. */
    static void press(int mask) {
        // Bits 0 to 19. A bit left set in the mask for bits 20 and up is ignored.
        for (int bit = 0; bit < 20; bit++) {
            if ((mask & 1 << bit) != 0) {
                Game.display.keyPressed(code(bit));
            }
        }
        // Keys go down, one tick runs, then they come up, so each key counts for exactly this one
        // tick.
        tick(1);
        for (int bit = 0; bit < 20; bit++) {
            if ((mask & 1 << bit) != 0) {
                Game.display.keyReleased(code(bit));
            }
        }
    }

    /** The phone key code of key bit n. */
    static int code(int bit) {
        switch (bit) {
            case 10: return Game.display.getKeyCode(Canvas.UP);
            case 11: return Game.display.getKeyCode(Canvas.DOWN);
            case 12: return Game.display.getKeyCode(Canvas.LEFT);
            case 13: return Game.display.getKeyCode(Canvas.RIGHT);
            case 14: return Game.display.getKeyCode(Canvas.FIRE);
            // The soft keys. The key-code test shows -7 gives bit 15 (0x8000) and -6 gives bit 16
            // (0x10000).
            case 15: return -7;
            case 16: return -6;
            case 18: return Canvas.KEY_STAR;
            case 19: return Canvas.KEY_POUND;
            // Digit bits: bit 5 gives KEY_NUM5, which is mask 0x20.
            default: return Canvas.KEY_NUM0 + bit;
        }
    }

    /** Field name of o, or the static field of c when o is null, read by reflection. */
    static Object field(Class<?> c, Object o, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Opens the world map from roaming by the right soft key, its first-visit hint closed by fire. */
    static void openWorldMap() {
        // Mask 0x8000 is bit 15, the -7 key. The map is expected to be open (state 6) two ticks
        // later.
        press(0x8000);
        tick(2);
        org.junit.Assert.assertEquals(6, EventScene.getState());
        // Bit 0 of hintFlags clear means the hint has not been shown yet, so it is on screen and
        // fire closes it.
        if ((MenuScreen.hintFlags & 1) == 0) {
            press(0x4000);
        }
    }
}
