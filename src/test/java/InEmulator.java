import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs each test method inside a fresh start of the MIDlet Ribbix in MicroEmulator (headless,
 * memory RMS): the test class is loaded again by the MIDlet's own class loader, so the test
 * reaches the game's classes, resources and host as the running MIDlet does.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

    public InEmulator(Class<?> klass) throws InitializationError {
        super(klass);
    }

    /** Starts the MIDlet anew and returns the class loader that holds it. */
    static ClassLoader startMidlet() {
        Headless.main(new String[] { "--quiet", "--appclassloader", "delegating", "--propertiesjad", "target/ribbix.jad",
                "--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes", "Ribbix" });
        MIDletClassLoader loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
        // The tests reach the host through these, so they must be the host's own classes, not copies.
        for (Class<?> host : new Class<?>[] { MIDletBridge.class, MIDletAccess.class, MicroEmulator.class, Common.class,
                MIDletResourceLoader.class }) {
            loader.disableClassPreporcessing(host);
        }
        return loader;
    }

    @Override
    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                Class<?> inMidlet = startMidlet().loadClass(method.getDeclaringClass().getName());
                try {
                    inMidlet.getMethod(method.getName()).invoke(inMidlet.getDeclaredConstructor().newInstance());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
