/*
 * Starts AspectJ's agent against a proxy Instrumentation that answers every call with null, then
 * runs the plug-in's preinit. After that the agent's adapter leaves Target unchanged while the
 * host's processors weave it. A class under org/aspectj, and a loader bearing Spring's name, come
 * back as the very same array.
 */
package com.talnolio.javarebel.aspectj;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;

import org.aspectj.weaver.loadtime.Agent;
import org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter;
import org.junit.Test;
import org.springframework.context.support.ContextTypeMatchClassLoader;
import org.zeroturnaround.javarebel.IntegrationFactory;

// A JVM with the AspectJ agent configured: weaving goes through the host's integration processors.
public class AgentConfiguredTest {

    @Test
    public void integrationProcessorWeaves() throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        Agent.agentmain("", (Instrumentation) Proxy.newProxyInstance(cl, new Class<?>[] { Instrumentation.class }, (proxy, method, args) -> null));
        new AspectJPlugin().preinit();
        byte[] bytes = Woven.target();
        // A null result is the transformer's way of saying it changed nothing.
        assertNull(new ClassPreProcessorAgentAdapter().transform(cl, Woven.TARGET, null, null, bytes));

        IntegrationFactory host = IntegrationFactory.getInstance();
        assertTrue(Woven.is(host.process(cl, Woven.TARGET, bytes)));
        assertSame(bytes, host.process(cl, "org/aspectj/Target", bytes));
        assertSame(bytes, host.process(new ContextTypeMatchClassLoader.ContextOverridingClassLoader(), Woven.TARGET, bytes));
    }
}
