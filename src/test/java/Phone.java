import java.lang.reflect.Proxy;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: installs a MicroEmulator bridge whose record stores live in memory. */
final class Phone {

    private Phone() {
    }

    static void install() {
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRecordStoreManager": return stores;
                        case "getResourceAsStream": return Phone.class.getResourceAsStream((String) args[0]);
                        case "checkPermission": return 1;
                        default: return null;
                    }
                }));
    }
}
