/*
 * Installs, updates and starts the bundles packaged under the host bundle's bundles directory. For
 * each entry path, it derives a location string from the file name's symbolic name and major
 * version. It then finds the bundle already installed at that location, or installs one from the
 * embedded jar. It updates that bundle when the file's version is higher, then starts it and polls
 * until it is active or the timeout expires.
 */
package com.albevan.urcap.osgi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;

public class BundleInstaller {
	
	private static final String BUNDLES_BASE_PATH = "bundles";
	/**
	 * Group 1 is greedy, so for bundles/my-lib-1.2.3.jar the name is my-lib and group 2 is 1.2.3;
	 * a version without exactly three numeric parts does not match.
	 */
	private static final Pattern BUNDLE_PATH_PATTERN = Pattern.compile("^bundles/(.*)-([0-9]+\\.[0-9]+\\.[0-9]+).jar$");// ^ means beginning of the line, $ means end of the line. So we test the whole full Name(this is why we use matches not find)
																															// () are a capture group. We can extract from these groups the parts of strings we are interested in
	private static final int SYMBOLIC_NAME_GROUP_INDEX = 1;
	private static final int VERSION_GROUP_INDEX = 2;
	/**
	 * The single-argument overload uses this as the wait for each bundle to become active.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 10000;
	
	public void installAndStartBundles(BundleContext context) throws Exception {
		installAndStartBundles(context, DEFAULT_TIMEOUT_MS);
	}
	
	/**
	 * Entries are processed one at a time, and a failure on one propagates and leaves the later
	 * entries unprocessed.
	 */
	public void installAndStartBundles(BundleContext context, int timeOutInMs) throws Exception {
		Enumeration<String> bundles = context.getBundle().getEntryPaths(BUNDLES_BASE_PATH);
		while (bundles.hasMoreElements()) {
			String aBundlePath = bundles.nextElement();
			installAndStartBundleIfRequired(context, aBundlePath, timeOutInMs);
		}
	}
	
	private void installAndStartBundleIfRequired(BundleContext context, String bundlePath, int timeOutInMs) throws Exception {
		Bundle bundle;
		try {
			// Any failure here falls through to installation, including a file name that does not
			// match; an unmatched name then fails again inside install and propagates as a
			// BundleException.
			bundle = getInstalledBundle(context, extractUniqueIdFromPath(bundlePath));
		} catch (Exception e) {
			// Install initial
			bundle = install(context, bundlePath);
		}
		// This also runs after a fresh install, so an update happens only if the file name's
		// version is higher than the version the installed bundle reports.
		if (bundleMustBeUpdated(bundle, bundlePath)) {
			updateBundle(bundle, context, bundlePath);
		}
		if (!isActive(bundle)) {
			startBundle(bundle,timeOutInMs);
		}
	}
	
	private Bundle getInstalledBundle(BundleContext context, String bundleUniqueId) throws Exception {
		Bundle bundle = context.getBundle(bundleUniqueId);
		if (bundle == null) {
			throw new Exception("Bundle is not installed");
		}
		return bundle;
	}
	
	private void updateBundle(Bundle bundleToUpdate, BundleContext context, String newBundlePath) throws IOException, BundleException {
		InputStream bundleStream = null;
		try {
			bundleStream = getBundleStreamFromPath(newBundlePath, context);
			bundleToUpdate.update(bundleStream);
		} finally {
			if (bundleStream != null) {
				bundleStream.close();
			}
		}
	}
	
	private boolean bundleMustBeUpdated(Bundle bundleToUpdate, String newBundlePath) throws BundleException {
		// Only a strictly higher file version counts: 1.2.4 against an installed 1.2.3 compares as
		// positive and updates, while an equal or lower version leaves the bundle alone.
		return extractVersionFromPath(newBundlePath).compareTo(bundleToUpdate.getVersion()) > 0;
	}
	
	private void startBundle(Bundle bundle, long startTimeoutMs) throws TimeoutException, BundleException {
		long timeoutTime = System.currentTimeMillis() + startTimeoutMs;
		// START_TRANSIENT starts the bundle without recording it as persistently started.
		bundle.start(Bundle.START_TRANSIENT);
		// State is polled every 10 ms until ACTIVE or until the deadline passes, which raises a
		// TimeoutException carrying the last state.
		while (!isActive(bundle)) {
			if (System.currentTimeMillis() > timeoutTime) {
				throw new TimeoutException(String.format("Bundle %s did not start in the allowed time. Current bundle state: %d", bundle, bundle.getState()));
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// The interrupt flag is restored rather than swallowed, and polling continues
				// until the bundle is active or the wait times out.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	private boolean isActive(Bundle bundle) {
		return bundle.getState() == Bundle.ACTIVE;
	}
	
	private Bundle install(BundleContext context, String bundlePath) throws IOException, BundleException {
		InputStream stream = null;
		try {
			stream = getBundleStreamFromPath(bundlePath, context);
			// The derived id is passed as the location, which is what getInstalledBundle looks up,
			// so foo-1.2.3.jar and foo-1.4.0.jar share one bundle while foo-2.0.0.jar installs
			// beside it.
			return context.installBundle(extractUniqueIdFromPath(bundlePath), stream);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}
	
	private InputStream getBundleStreamFromPath(String bundlePath, BundleContext context) throws IOException {
		Enumeration<URL> urls = context.getBundle().getResources(bundlePath);
		// The first resource matching the path is opened, and the caller closes the stream.
		return urls.nextElement().openStream();
	}
	
	private String extractUniqueIdFromPath(String bundlePath) throws BundleException {
		Matcher matcher = BUNDLE_PATH_PATTERN.matcher(bundlePath);
		if (matcher.matches()) {
			String symbolicName = matcher.group(SYMBOLIC_NAME_GROUP_INDEX);
			Version version = getVersion(matcher.group(VERSION_GROUP_INDEX));
			// Only the major version is kept, so name foo with version 1.2.3 gives foo-1.
			return symbolicName + "-" + version.getMajor();
		}
		
		throw new BundleException("Bundle name is invalid. It should match : " + BUNDLE_PATH_PATTERN.toString());
	}
	
	private Version extractVersionFromPath(String bundlePath) throws BundleException {
		Matcher matcher = BUNDLE_PATH_PATTERN.matcher(bundlePath);
		if (matcher.matches()) {
			return getVersion(matcher.group(VERSION_GROUP_INDEX));
		}
		
		throw new BundleException("Bundle name is invalid. It should match" + BUNDLE_PATH_PATTERN.toString());
	}
	
	private Version getVersion(String version) {
		return new Version(version);
	}
	
}
