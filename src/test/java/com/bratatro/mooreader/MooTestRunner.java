package com.bratatro.mooreader;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import stubserver.BookstoreServer;

/**
 * Does the device's part for the app's database: the app's data folder /data/data/<package> exists (MyApplication
 * creates databases/ in it), each test starts with no database, as a fresh install does, and the runtime names
 * itself Android's, by which Flyway knows to read its migrations from the app's assets (ShadowDexFile, named in
 * robolectric.properties, stands in for the app's dex file).
 * It also starts the replacement of the bookstore's servers (stubs/server) once per JVM, before any app class loads,
 * points BratatroApi's base at it, routes the hosts the app writes out in full to it, shares its one copy with every
 * sandbox (so tests reach its hooks) and resets its data before each test.
 */
public class MooTestRunner extends RobolectricTestRunner {

    public static final File DATA_DIR = new File("/data/data/" + BuildConfig.APPLICATION_ID);

    static {
        try {
            System.setProperty("mooreader.api", BookstoreServer.start());
            BookstoreServer.routeHosts();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public MooTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        System.setProperty("java.runtime.name", "Android Runtime");
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        File databases = new File(DATA_DIR, "databases");
        databases.mkdirs();
        File[] files = databases.listFiles();
        if (files != null) for (File file : files) file.delete();
        BookstoreServer.reset();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.").build();
    }
}
