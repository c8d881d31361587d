/*
 * Prefixes the name with a greeting, and ShoutAspect's advice appends an exclamation mark.
 */
package example;

public class Greeter {

    public String greet(String name) {
        return "Hello, " + name;
    }
}
