// Stand-in for the host that loads plug-ins: a Java agent, started as
// -javaagent:<stubs jar>=<plug-in class name>, that starts the plug-in, passes the classes
// through the processors registered with IntegrationFactory and reloads changed class files.
package host;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;

public class HostAgent {

    // When each class file loaded from a directory was last read
    private static final Map<File, Long> lastRead = new ConcurrentHashMap<File, Long>();

    public static void premain(String pluginClass, final Instrumentation inst) throws Exception {
        final ClassLoader cl = ClassLoader.getSystemClassLoader();
        Plugin plugin = (Plugin) Class.forName(pluginClass, true, cl).newInstance();
        boolean enabled = plugin.checkDependencies(cl, new ClassResourceSource() {
            public URL getClassResource(String className) {
                return cl.getResource(className.replace('.', '/') + ".class");
            }
        });
        System.out.println(plugin.getName() + " (" + plugin.getId() + (enabled ? ", enabled): " : ", not enabled): ") + plugin.getDescription());
        if (enabled) {
            plugin.preinit();
        }
        inst.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
                if (loader == null) {
                    return null;
                }
                File file = classFile(pd, className);
                if (redefined == null && file != null && file.isFile()) {
                    lastRead.put(file, file.lastModified());
                }
                byte[] result = IntegrationFactory.getInstance().process(loader, className, bytes);
                return result == bytes ? null : result;
            }
        });
        Thread reloader = new Thread("host-reloader") {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (Class<?> clazz : inst.getAllLoadedClasses()) {
                        reloadIfChanged(inst, clazz);
                    }
                }
            }
        };
        reloader.setDaemon(true);
        reloader.start();
    }

    private static void reloadIfChanged(Instrumentation inst, Class<?> clazz) {
        File file = classFile(clazz.getProtectionDomain(), clazz.getName());
        Long read = file == null ? null : lastRead.get(file);
        long modified = file == null ? 0 : file.lastModified();
        if (read != null && read != modified) {
            lastRead.put(file, modified);
            try {
                inst.redefineClasses(new ClassDefinition(clazz, Files.readAllBytes(file.toPath())));
                System.out.println("Reloaded " + clazz.getName());
            } catch (Throwable t) {
                LoggerFactory.getInstance().error(t);
            }
        }
    }

    // Where the class file would lie if the class came from a directory, or null; only files
    // that exist are remembered, so no class from a jar is.
    private static File classFile(ProtectionDomain pd, String className) {
        URL location = pd == null || pd.getCodeSource() == null ? null : pd.getCodeSource().getLocation();
        try {
            return location == null ? null : new File(new File(location.toURI()), className.replace('.', '/') + ".class");
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }
}
