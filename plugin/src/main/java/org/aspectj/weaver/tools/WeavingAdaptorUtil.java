/*
 * Sits in the weaver's package so it can read and assign a WeavingAdaptor's fields directly, which
 * lets JrAj reset per-class state before reweaving. fix wraps the adaptor's generated-class
 * handler once, so each generated class name reaches the original handler only the first time.
 * removeClass drops the cached generated class and, when possible, evicts the woven state of the
 * type in the adaptor's world while keeping its parsed class.
 */
package org.aspectj.weaver.tools;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;

import org.aspectj.weaver.ReferenceType;
import org.aspectj.weaver.ResolvedType;
import org.aspectj.weaver.World;
import org.aspectj.weaver.bcel.BcelObjectType;
import org.zeroturnaround.javarebel.LoggerFactory;

public class WeavingAdaptorUtil {
    
    // Wrapping GeneratedClassHandler so to ensure explicitly defined 
    // classes will not be defined twice.
    //
    private static class GeneratedClassHandlerWrapper implements GeneratedClassHandler {

        private GeneratedClassHandler delegate;
        /**
         * Grows for the life of the wrapper and is never cleared; a second acceptClass for a name
         * already here is dropped.
         */
        private Collection definedClasses = new HashSet();
        
        public GeneratedClassHandlerWrapper(GeneratedClassHandler gch) {
            this.delegate = gch;
        }
        
        public void acceptClass(String name, byte[] originalBytes, byte[] wovenBytes) {
            if (!definedClasses.contains(name)) {
                delegate.acceptClass(name, originalBytes, wovenBytes);
                definedClasses.add(name);
            }
        }
    }
    
    public static void fix(WeavingAdaptor weavingAdaptor) {
        // The instanceof test makes fix idempotent; JrAj calls it before every preProcess, so the
        // handler is wrapped once and keeps one set of names.
        if (!(weavingAdaptor.generatedClassHandler instanceof GeneratedClassHandlerWrapper)) {
            weavingAdaptor.generatedClassHandler = new GeneratedClassHandlerWrapper(weavingAdaptor.generatedClassHandler);
        }
    }
    
    // Kept across evictWeavingState, which would otherwise drop it
    private static Field JAVA_CLASS_FIELD = getField(BcelObjectType.class, "javaClass");
    
    public static void removeClass(WeavingAdaptor weavingAdaptor, String classname) {
        
        // Keyed by the dotted class name, which is why JrAj replaces slashes with dots before
        // calling.
        boolean clzRemoved = weavingAdaptor.generatedClasses.remove(classname) != null;
        // having removeType or resetState methods on WeavingAdaptor would be cleaner approach
        //
        if (    weavingAdaptor.bcelWorld != null 
             && !weavingAdaptor.bcelWorld.isRunMinimalMemory() 
             && JAVA_CLASS_FIELD != null) {
            evictWeavingState(weavingAdaptor.bcelWorld, classname);
        }
    }

    private static void evictWeavingState(World world, String classname) {
        // Only a resolved reference type with a BCEL delegate that has already been woven is
        // touched; any other type is left as is.
        ResolvedType t = world.resolve(classname);
        if (t instanceof ReferenceType) {
            ReferenceType rt = (ReferenceType)t;
            if (rt.getDelegate() instanceof BcelObjectType) {
                BcelObjectType bot = (BcelObjectType)rt.getDelegate();
                if (bot.hasBeenWoven()) {
                    try {
                        // The parsed class is saved before eviction and written back after it, so
                        // the type keeps its bytecode while its woven state is reset.
                        Object javaClass = JAVA_CLASS_FIELD.get(bot);
                        bot.evictWeavingState();
                        JAVA_CLASS_FIELD.set(bot, javaClass);
                    } catch (IllegalArgumentException e) {
                        // Reflection errors are logged rather than thrown, so the caller's
                        // preProcess still runs.
                        LoggerFactory.getInstance().error(e);
                    } catch (IllegalAccessException e) {
                        LoggerFactory.getInstance().error(e);
                    }
                }
            }
        }
    }

    public static World getWorld(WeavingAdaptor weavingAdaptor) {
        // May return null when the adaptor has no BCEL world.
        return weavingAdaptor.bcelWorld;
    }

    /**
     * Returns null when the field is missing or access is refused, which turns off eviction in
     * removeClass.
     */
    private static Field getField(Class clzz, String name) {
        try {
            Field f = clzz.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (SecurityException e) {
        } catch (NoSuchFieldException e) {
        }
        return null;
    }
}
