/*
 * Checks, inside an embedded framework, that the installer installs and starts each jar that a
 * host bundle carries under bundles/. The assertions look each bundle up by its location, which
 * these tests expect to be the name plus the major version, as in greeter-1 or clock-2. Each call
 * builds a new host through startHost and passes that host's context to installAndStartBundles.
 */
package com.albevan.urcap.osgi;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;

public class BundleInstallerTest extends FelixTest {
	
	@Test
	public void installsAndStartsEachCarriedJar() throws Exception {
		new BundleInstaller().installAndStartBundles(startHost("greeter", "1.2.0", "clock", "2.0.1"));
		assertActiveAt("greeter-1", "1.2.0");
		assertActiveAt("clock-2", "2.0.1");
	}
	
	@Test
	public void updatesInPlaceOnlyToANewerVersionOfTheSameMajorAndRestartsAStoppedOne() throws Exception {
		BundleInstaller installer = new BundleInstaller();
		installer.installAndStartBundles(startHost("greeter", "1.1.0"));
		// The id is kept so that the last assertion can check that every 1.x update reused this
		// same bundle instead of installing a new one.
		long id = installed("greeter-1").getBundleId();
		installer.installAndStartBundles(startHost("greeter", "1.2.0"));
		assertActiveAt("greeter-1", "1.2.0");
		// 1.2.10 must replace 1.2.0, so versions have to compare by number and not as text.
		installer.installAndStartBundles(startHost("greeter", "1.2.10"));
		assertActiveAt("greeter-1", "1.2.10");
		// Stopping the bundle and then offering the older 1.1.0 checks two things: a lower version
		// does not downgrade it, and the bundle still ends up ACTIVE again.
		installed("greeter-1").stop();
		installer.installAndStartBundles(startHost("greeter", "1.1.0"));
		assertActiveAt("greeter-1", "1.2.10");
		// A new major version installs beside the 1.x bundle under greeter-2 and leaves greeter-1
		// as it was.
		installer.installAndStartBundles(startHost("greeter", "2.0.0"));
		assertActiveAt("greeter-2", "2.0.0");
		assertActiveAt("greeter-1", "1.2.10");
		assertEquals(id, installed("greeter-1").getBundleId());
	}
	
	@Test(expected = BundleException.class)
	public void refusesAJarNameWithoutVersion() throws Exception {
		// The entry name foo.jar has no -version part, and the test expects installAndStartBundles
		// to throw BundleException for it.
		byte[] foo = jar("foo", "1.0.0", Collections.<String, byte[]>emptyMap());
		new BundleInstaller().installAndStartBundles(startHost(Collections.singletonMap("bundles/foo.jar", foo)));
	}
	
	private Bundle installed(String location) {
		// This looks the bundle up by its location string, and getBundle(String) returns null when
		// nothing is installed there.
		return framework.getBundleContext().getBundle(location);
	}
	
	private void assertActiveAt(String location, String version) {
		Bundle bundle = installed(location);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals(new Version(version), bundle.getVersion());
	}
}
