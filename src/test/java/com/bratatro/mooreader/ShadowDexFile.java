package com.bratatro.mooreader;

import java.util.Collections;
import java.util.Enumeration;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host has no dex file: Flyway's Android scanner lists the app's classes to find Java migrations, and the app
 * has none, so the list it gets is empty.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() {
        return Collections.emptyEnumeration();
    }

    @Implementation
    protected void close() {
    }
}
