package com.calroria;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from the served httpclient (first on the class path) rather than from the
 * few org.apache.http.conn.ssl classes inside android-all, which do not fit httpclient 4.5's DefaultHttpClient.
 */
public class HttpClientRunner extends RobolectricTestRunner {
  public HttpClientRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("org.apache.http.").build();
  }
}
