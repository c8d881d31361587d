// Stand-in for the host's SDK: keeps the plug-ins' processors, and the host passes each class
// it loads or reloads through them.
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntegrationFactory {

    private static final IntegrationFactory INSTANCE = new IntegrationFactory();

    private final List<ClassBytecodeProcessor> processors = new CopyOnWriteArrayList<ClassBytecodeProcessor>();

    public static IntegrationFactory getInstance() {
        return INSTANCE;
    }

    // The plug-in's code does not say what the flag means, and nothing here depends on it.
    public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean flag) {
        processors.add(processor);
    }

    // The host's side: the processors in the order they came, each result feeding the next.
    public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
        for (ClassBytecodeProcessor processor : processors) {
            bytecode = processor.process(cl, classname, bytecode);
        }
        return bytecode;
    }
}
