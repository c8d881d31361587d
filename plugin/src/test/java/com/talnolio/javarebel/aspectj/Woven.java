package com.talnolio.javarebel.aspectj;

import java.nio.file.Files;
import java.nio.file.Paths;

// The bytes of the class the tests weave, and whether bytes came back woven.
public class Woven {

    public static final String TARGET = "com/talnolio/javarebel/aspectj/Target";

    public static byte[] target() throws Exception {
        return Files.readAllBytes(Paths.get(Woven.class.getResource("Target.class").toURI()));
    }

    // Woven bytes call the aspect, so its name stands in them.
    public static boolean is(byte[] bytes) throws Exception {
        return new String(bytes, "ISO-8859-1").contains("TargetAspect");
    }
}
