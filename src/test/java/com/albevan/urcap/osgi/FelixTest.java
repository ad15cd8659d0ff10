/*
 * Gives each test a new Felix framework whose bundle cache lives in its own temporary folder.
 * startFramework runs before each test and stopFramework runs after it. Between those calls,
 * startHost writes a host jar that carries generated bundle jars, then installs and starts it and
 * returns its context. jar builds the jar bytes in memory with a minimal OSGi manifest.
 */
package com.albevan.urcap.osgi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Runs each test inside an embedded Felix framework started on a temporary storage folder, with
 * bundle jars that the test writes itself.
 */
public abstract class FelixTest {
	
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected Felix framework;
	
	@Before
	public void startFramework() throws Exception {
		Map<String, String> config = new HashMap<>();
		// Each framework gets a new folder under the rule, so cached bundles from one test never
		// reach the next, and the rule deletes the folder afterwards.
		config.put(Constants.FRAMEWORK_STORAGE, temp.newFolder().getPath());
		framework = new Felix(config);
		framework.start();
	}
	
	@After
	public void stopFramework() throws Exception {
		framework.stop();
		// stop() can return before shutdown has finished, so this waits up to 10000 ms for the
		// framework to stop completely.
		framework.waitForStop(10000);
	}
	
	/**
	 * Installs and starts a host bundle that carries bundles/<name>-<version>.jar for each name and
	 * version given in pairs, and returns its own context, as its activator gets it.
	 */
	protected BundleContext startHost(String... namesAndVersions) throws Exception {
		// A LinkedHashMap keeps the entries in the jar in the same order as the arguments.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		// Arguments are read in name and version pairs, so ("greeter", "1.2.0") becomes
		// bundles/greeter-1.2.0.jar, while an odd count would index past the end of the array.
		for (int i = 0; i < namesAndVersions.length; i += 2) {
			String name = namesAndVersions[i];
			String version = namesAndVersions[i + 1];
			entries.put("bundles/" + name + "-" + version + ".jar", jar(name, version, Collections.<String, byte[]>emptyMap()));
		}
		return startHost(entries);
	}
	
	protected BundleContext startHost(Map<String, byte[]> entries) throws Exception {
		File file = temp.newFile();
		// The host's symbolic name is the temp file's name, so each host in a test gets its own
		// name, always at version 1.0.0.
		Files.write(file.toPath(), jar(file.getName(), "1.0.0", entries));
		Bundle host = framework.getBundleContext().installBundle(file.toURI().toString());
		host.start();
		// The context is fetched after start(), because a bundle has a context only while it is
		// starting, active or stopping.
		return host.getBundleContext();
	}
	
	protected static byte[] jar(String symbolicName, String version, Map<String, byte[]> entries) throws IOException {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Manifest version 2 marks the jar as an OSGi R4 bundle, and that format requires the
		// symbolic name set on the next line.
		attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
		attributes.putValue(Constants.BUNDLE_VERSION, version);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The try block closes the stream, which finishes the jar before toByteArray reads the
		// bytes.
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				jar.putNextEntry(new JarEntry(entry.getKey()));
				jar.write(entry.getValue());
			}
		}
		return bytes.toByteArray();
	}
}
