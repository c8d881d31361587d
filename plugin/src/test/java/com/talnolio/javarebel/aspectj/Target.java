package com.talnolio.javarebel.aspectj;

// The class the tests weave.
public class Target {

    public String greet() {
        return "hello";
    }
}
