/*
 * Registers one DSQL map executor with the shared executor factory when the OSGi bundle starts,
 * and unregisters that same instance when the bundle stops.
 */
package org.talend.transform.runtime.dsql;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.talend.transform.runtime.common.MapExecutorFactory;

public class Activator implements BundleActivator {

    private DSQLMapExecutor _mapExecutor;

    @Override
    public void start(BundleContext context) throws Exception {
        _mapExecutor = new DSQLMapExecutor();
        MapExecutorFactory.register(_mapExecutor);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // The guard covers a stop without a completed start, where no executor was created.
        if (_mapExecutor != null) {
            MapExecutorFactory.unRegister(_mapExecutor);
        }
    }
}
