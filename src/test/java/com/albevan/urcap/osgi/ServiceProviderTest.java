/*
 * Checks that a ServiceProvider built on a host's context returns the registered Runnable only
 * while the service is registered. It returns null before registration and after unregistering,
 * and it keeps returning null once stop() has been called.
 */
package com.albevan.urcap.osgi;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ServiceProviderTest extends FelixTest {

    @Test
    public void givesTheServiceWhileItIsRegisteredUntilStopped() throws Exception {
        BundleContext context = startHost();
        ServiceProvider<Runnable> provider = new ServiceProvider<>(Runnable.class, context);
        assertNull(provider.get());
        Runnable service = () -> { };
        ServiceRegistration<Runnable> registration = context.registerService(Runnable.class, service, null);
        assertSame(service, provider.get());
        registration.unregister();
        assertNull(provider.get());
        // Registering the service again before stop() shows that the final null comes from stop()
        // itself and not from a missing service.
        context.registerService(Runnable.class, service, null);
        provider.stop();
        assertNull(provider.get());
    }
}
