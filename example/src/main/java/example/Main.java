package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

// Prints the greeting for each name read from standard input, one a line, until the input ends.
public class Main {

    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String name = in.readLine(); name != null; name = in.readLine()) {
            System.out.println(new Greeter().greet(name));
        }
    }
}
