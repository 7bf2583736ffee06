package com.bravino.example;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the example host app under Robolectric. android-all carries a few old
 * org.apache.http classes of its own (the https socket factory among them); the SDK is built
 * against httpclient 4.5, so those classes come from the class path instead.
 */
public class ExampleRunner extends RobolectricTestRunner {

	public ExampleRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
