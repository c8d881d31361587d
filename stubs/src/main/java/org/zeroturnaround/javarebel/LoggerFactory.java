// Stand-in for the host's SDK: gives the host's logger.
package org.zeroturnaround.javarebel;

public class LoggerFactory {

    private static final Logger LOGGER = new Logger();

    public static Logger getInstance() {
        return LOGGER;
    }
}
