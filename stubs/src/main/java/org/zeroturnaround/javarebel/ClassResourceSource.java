// Stand-in for the host's SDK: finds class files for a plug-in's dependency check.
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {

    // The class file of the class of this binary name, or null where there is none.
    URL getClassResource(String className);
}
