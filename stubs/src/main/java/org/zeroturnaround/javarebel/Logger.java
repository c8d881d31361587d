// Stand-in for the host's SDK: the host's logger, writing to standard error.
package org.zeroturnaround.javarebel;

public class Logger {

    public void error(Throwable t) {
        t.printStackTrace();
    }

    // Meant to reach the console as well as the log; both are standard error here.
    public void errorEcho(Throwable t) {
        t.printStackTrace();
    }
}
