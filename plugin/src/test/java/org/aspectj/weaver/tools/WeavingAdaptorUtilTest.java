/*
 * Checks that JrAj weaves a class again when the same name comes a second time under the same
 * loader, as on a reload. Also checks that WeavingAdaptorUtil.fix wraps the generated class
 * handler only once and passes each generated class name on once.
 */
package org.aspectj.weaver.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.weaver.loadtime.JrAj;
import org.junit.Test;

import com.talnolio.javarebel.aspectj.Woven;

public class WeavingAdaptorUtilTest {

    @Test
    public void reloadedClassIsWovenAgain() throws Exception {
        // A fresh loader with no URLs of its own, delegating to the test's loader.
        ClassLoader loader = new URLClassLoader(new URL[0], getClass().getClassLoader());
        JrAj jrAj = new JrAj(null);
        jrAj.initialize();
        assertTrue(Woven.is(jrAj.preProcess(Woven.TARGET, Woven.target(), loader, null)));
        assertTrue(Woven.is(jrAj.preProcess(Woven.TARGET, Woven.target(), loader, null)));
    }

    @Test
    public void generatedClassIsHandedOnOnce() {
        final List<byte[]> handed = new ArrayList<byte[]>();
        WeavingAdaptor wa = new WeavingAdaptor();
        wa.generatedClassHandler = (name, originalBytes, wovenBytes) -> handed.add(wovenBytes);
        WeavingAdaptorUtil.fix(wa);
        GeneratedClassHandler wrapper = wa.generatedClassHandler;
        // A second fix keeps the existing wrapper rather than wrapping it again.
        WeavingAdaptorUtil.fix(wa);
        assertSame(wrapper, wa.generatedClassHandler);

        byte[] woven = new byte[1];
        wa.generatedClassHandler.acceptClass("Target$AjcClosure1", null, woven);
        // A repeat of the name is dropped, so only the one-byte array reaches the list.
        wa.generatedClassHandler.acceptClass("Target$AjcClosure1", null, new byte[2]);
        assertEquals(1, handed.size());
        assertSame(woven, handed.get(0));
    }
}
