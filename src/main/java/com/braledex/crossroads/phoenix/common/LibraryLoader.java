package com.braledex.crossroads.phoenix.common;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from jar files named at run time.
 */
public class LibraryLoader {

    /**
     * Builds a class loader over the ';'-separated jar paths and checks that it finds className.
     * A null parent means this class's own loader.
     */
    public static final ClassLoader initiate(String jars, String className, ClassLoader parent) throws Exception {
        String[] paths = StringTools.tokenize(jars, ";");
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            File jar = new File(paths[i].trim());
            if (!jar.isFile()) throw new Exception("Library not found: " + jar.getPath());
            urls[i] = jar.toURI().toURL();
        }
        ClassLoader cl = new URLClassLoader(urls, parent == null ? LibraryLoader.class.getClassLoader() : parent);
        cl.loadClass(className);
        return cl;
    }
}
