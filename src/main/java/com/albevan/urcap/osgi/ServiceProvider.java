/*
 * Wraps an OSGi ServiceTracker that starts tracking services of the given type on construction;
 * get returns the tracker's current service, or null when none is tracked, until stop closes it.
 */
package com.albevan.urcap.osgi;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class ServiceProvider<T> {
    private final ServiceTracker<T, T> _serviceTracker;

    public ServiceProvider(Class<T> type, BundleContext context) {
        _serviceTracker = new ServiceTracker<>(context, type, null);
        _serviceTracker.open();
    }

    public T get() {
        return _serviceTracker.getService();
    }

    public void stop() {
        _serviceTracker.close();
    }
}
