package org.talend.transform.runtime.dsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.talend.transform.runtime.common.MapExecutorFactory;

/**
 * The packaged jar installed in an OSGi framework that delegates to the class path: starting it registers the DSQL
 * runtime, stopping it removes it.
 */
class ActivatorIT {

    @Test
    void startRegistersTheDsqlRuntimeAndStopRemovesIt(@TempDir Path storage) throws Exception {
        // Takes the first framework found on the class path. The application parent and boot
        // delegation of every package let the bundle load classes from the test class path.
        // Storage in a temp dir keeps runs apart.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP,
                Constants.FRAMEWORK_BOOTDELEGATION, "*", Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        try {
            Bundle bundle = framework.getBundleContext()
                    .installBundle(Path.of("target/transform-runtime.jar").toUri().toString());
            bundle.start();
            assertEquals(Bundle.ACTIVE, bundle.getState());
            assertTrue(registered().stream().anyMatch(DSQLMapExecutor.class::isInstance), registered().toString());

            bundle.stop();
            assertTrue(registered().isEmpty(), registered().toString());
        } finally {
            framework.stop();
            // Waits at most ten seconds for the framework to stop.
            framework.waitForStop(10000);
        }
    }

    private static List<?> registered() throws ReflectiveOperationException {
        // Reads the factory's private static list, which holds the runtimes the bundle registered.
        Field field = MapExecutorFactory.class.getDeclaredField("_osgiRegistered");
        field.setAccessible(true);
        return (List<?>) field.get(null);
    }
}
