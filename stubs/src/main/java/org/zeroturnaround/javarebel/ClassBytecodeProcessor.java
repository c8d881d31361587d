// Stand-in for the host's SDK: a plug-in's processor of the classes the host loads and reloads.
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {

    // The class name comes in the JVM's form, with slashes.
    byte[] process(ClassLoader cl, String classname, byte[] bytecode);
}
