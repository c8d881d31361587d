/*
 * Installs a lazy wrapper in place of the static preprocessor that AspectJ's agent adapter
 * forwards class bytes to, so that load-time weaving goes through a JrAj, which clears the
 * weaver's state for a class before weaving it again. preinit reads the existing Aj's weaving
 * context by reflection and captures it for the wrapper. On the first class it sees, the wrapper
 * builds and initializes the JrAj. When AspectJ's agent is loaded by the system loader with
 * instrumentation, the JrAj is registered as a JRebel integration processor; otherwise the wrapper
 * delegates to it directly. checkDependencies enables the plugin only when the adapter class is
 * visible.
 */
package com.talnolio.javarebel.aspectj;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import org.aspectj.weaver.loadtime.Agent;
import org.aspectj.weaver.loadtime.Aj;
import org.aspectj.weaver.loadtime.ClassPreProcessor;
import org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter;
import org.aspectj.weaver.loadtime.IWeavingContext;
import org.aspectj.weaver.loadtime.JrAj;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;

/**
 * AspectJ plugin.
 * <p>
 * It brings AspectJ load-time weaving support to JRebel.
 */
public class AspectJPlugin implements Plugin {

    /**
     * Holds Boolean.TRUE only while this thread is inside jrAj.preProcess, so a class load
     * triggered by the weaver itself is passed through instead of re-entering it.
     */
    private ThreadLocal circularityGuard = new ThreadLocal();
    
    @Override
    public void preinit() {        
        try {
            // The field is static, so get(null) and set(null, ...) read and replace the single
            // preprocessor used by the agent adapter.
            Field preProcField = ClassPreProcessorAgentAdapter.class.getDeclaredField("s_preProcessor");
            preProcField.setAccessible(true);
            IWeavingContext oldIWeavingContext = null;
            Aj oldAj = (Aj) preProcField.get(null);
            // If the field already holds a JrAj, nothing is replaced.
            if (oldAj instanceof JrAj) return;
            if (oldAj != null) {
                // The old Aj's weaving context is carried over to the new JrAj; it stays null when
                // no Aj was installed.
                Field weavingContextField = Aj.class.getDeclaredField("weavingContext");
                weavingContextField.setAccessible(true);
                oldIWeavingContext = (IWeavingContext) weavingContextField.get(oldAj);
            }
            final IWeavingContext weavingContext = oldIWeavingContext;
            // Preprocessor starts as NOP and after registration to replace itself
            // with the active one
            //
            preProcField.set(null, new ClassPreProcessor() {
                private class NopClassPreProcessor implements ClassPreProcessor {
                    public void initialize() { }
                    public byte[] preProcess(String className, byte[] bytecode, ClassLoader loader, ProtectionDomain pd) {
                        return null;
                    }
                }
                // Volatile, so the unlocked check in preProcess sees the value written inside the
                // synchronized block and skips locking once registration is done.
                volatile boolean registered = false;
                // Returning null leaves the class unchanged; in the agent case cpp stays this NOP,
                // so the agent path never weaves and weaving happens only in the integration
                // processor.
                ClassPreProcessor cpp = new NopClassPreProcessor();
                public void initialize() { }
                public byte[] preProcess(String className, byte[] bytecode, ClassLoader loader, ProtectionDomain pd) {
                    // Double-checked: the test is repeated under the lock, so the JrAj is created
                    // and initialized once even if several threads load classes at the same time.
                    if (!registered) {
                        registerPreProcessor();
                    }
                    return cpp.preProcess(className, bytecode, loader, pd);
                }
                private void registerPreProcessor() {
                    synchronized (this) {
                        if (!registered) {
                            final JrAj jrAj = new JrAj(weavingContext);
                            jrAj.initialize();
                            if (isAjAgentConfigured()) {
                                registerIntegrationProcessor(jrAj);
                            } else { 
                                cpp = jrAj;
                            }
                        }
                        registered = true;
                    }
                }
                private void registerIntegrationProcessor(final JrAj jrAj) {
                    IntegrationFactory.getInstance().addIntegrationProcessor(new ClassBytecodeProcessor() {
                        
                        public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
                            // AspectJ preprocessor does not like re-entrance, so AspectJ's own
                            // classes and nested calls are passed through unchanged.
                            if (!classname.startsWith("org.aspectj") && !classname.startsWith("org/aspectj")) {
                                // Extra check for Spring framework: classes loaded by its
                                // ContextOverridingClassLoader are not let into the AspectJ PreProcessor.
                                //
                                if (circularityGuard.get() == null && !cl.getClass().getName().equals("org.springframework.context.support.ContextTypeMatchClassLoader$ContextOverridingClassLoader")) { 
                                    try {
                                        circularityGuard.set(Boolean.TRUE);
                                        // No protection domain is available on this path, so null
                                        // is passed.
                                        return jrAj.preProcess(classname, bytecode, cl, null);
                                    } finally {
                                        // Cleared in finally so an exception from weaving does not
                                        // leave this thread bypassing the weaver for every later
                                        // class.
                                        circularityGuard.set(null);                                        
                                    }
                                } else {
                                    return bytecode;
                                }
                            } else {
                                return bytecode;
                            }
                        }
                    }, false);
                }
            });
        } catch (Throwable t) {
            // The static field is assigned only as the final step, so any failure before it leaves
            // AspectJ's own preprocessor in place and is only logged.
            LoggerFactory.getInstance().errorEcho(t);
        }
    }

    private static boolean isAjAgentConfigured() {
        try {
            // True only when the adapter was loaded by the system class loader and the agent holds
            // an Instrumentation; an UnsupportedOperationException from Agent is treated as no
            // agent.
            return ClassPreProcessorAgentAdapter.class.getClassLoader() == ClassLoader.getSystemClassLoader() && Agent.getInstrumentation() != null;
        } catch (UnsupportedOperationException uoe) {
            return false;
        }
    }
    
    @Override
    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
        // Is AspectJ available?
        //
        return crs.getClassResource("org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter") != null;
    }

    @Override
    public String getId() {
        // Identifier under which the plugin is registered, as opposed to the display name below.
        return "aspectj_plugin";
    }

    @Override
    public String getName() {
        return "AspectJ Plugin"; 
    }

    @Override
    public String getDescription() {
        return "Allows the AspectJ load-time weaving (javaagent launched by aj5 or -javaagent:aspectjweaver.jar) to be used with JavaRebel. Note that AspectJ weaver will still show \"java.lang.Exception: AspectJ5 does not weave hotswapped class\" in the beginning, but this can be safely ignored.";
    }

    @Override
    public String getAuthor() {
        return null;
    }

    @Override
    public String getWebsite() {
        return null;
    }

}
