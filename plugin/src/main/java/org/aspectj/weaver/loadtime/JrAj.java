package org.aspectj.weaver.loadtime;

import java.security.ProtectionDomain;

import org.aspectj.weaver.tools.WeavingAdaptor;
import org.aspectj.weaver.tools.WeavingAdaptorUtil;

// Clears the weaver's state for a class before it is processed again,
// so that reloaded classes can be rewoven
//
public class JrAj extends Aj {

    final private IWeavingContext weavingContext;
    
    public JrAj(IWeavingContext weavingContext) {
        super(weavingContext);
        this.weavingContext = weavingContext;
    }

    @Override
    public byte[] preProcess(String className, byte[] bytes, ClassLoader loader, ProtectionDomain pd) {
        WeavingAdaptor wa = WeaverContainer.getWeaver(loader, weavingContext);
        if (wa != null) {
            WeavingAdaptorUtil.fix(wa);
            // The cached weaver is wrapped and its record of this class dropped, with slashes
            // turned to dots, so a reloaded class is woven afresh.
            WeavingAdaptorUtil.removeClass(wa, className.replace('/', '.'));
        }
        return super.preProcess(className, bytes, loader, pd);
    }
}
