package com.evvirel;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.PublisherServer;

/**
 * Runs the app under Robolectric with the publisher's server stand-in started once for the JVM.
 * The stand-in's classes stay outside the sandbox, so tests and the server share its state; so do
 * Apache's HTTP client classes, which android-all holds in an older form.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		PublisherServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubserver.")
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
