/*
 * Checks the dependency check against a source that finds classes and one that finds none. Also
 * checks that, without the agent, the adapter returns woven bytes itself after preinit.
 */
package com.talnolio.javarebel.aspectj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter;
import org.junit.Test;

// A JVM without the AspectJ agent: the plug-in's preprocessor weaves for the adapter itself.
public class AspectJPluginTest {

    @Test
    public void dependenciesAreFoundOnlyWithAspectJ() {
        final ClassLoader cl = getClass().getClassLoader();
        // Turns the binary name into a class file path, as the host does.
        assertTrue(new AspectJPlugin().checkDependencies(cl, name -> cl.getResource(name.replace('.', '/') + ".class")));
        assertFalse(new AspectJPlugin().checkDependencies(cl, name -> null));
    }

    @Test
    public void adapterWeavesWithoutAgent() throws Exception {
        new AspectJPlugin().preinit();
        byte[] bytes = new ClassPreProcessorAgentAdapter().transform(getClass().getClassLoader(), Woven.TARGET, null, null, Woven.target());
        assertTrue(Woven.is(bytes));
    }
}
