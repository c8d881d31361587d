package org.springframework.context.support;

// Bears the binary name of Spring's loader that the plug-in lets no class of into the weaver.
public class ContextTypeMatchClassLoader {

    public static class ContextOverridingClassLoader extends ClassLoader {
    }
}
