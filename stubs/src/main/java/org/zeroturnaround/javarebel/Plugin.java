// Stand-in for the host's SDK: what the host calls on a plug-in it loads.
package org.zeroturnaround.javarebel;

public interface Plugin {

    // Called once the dependencies are found, before the application's classes load.
    void preinit();

    boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

    String getId();

    String getName();

    String getDescription();

    String getAuthor();

    String getWebsite();
}
