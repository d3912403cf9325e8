package com.braledex.crossroads.phoenix.common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * File helpers working on plain path strings.
 */
public class FileTools {

    public static final byte[] readFromTextFile(String path) throws Exception {
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * Writes data to path, creating the file when it is missing; append keeps what is there,
     * otherwise the file is replaced.
     */
    public static final void updateTextFile(String path, byte[] data, boolean append) throws Exception {
        if (append) {
            Files.write(Paths.get(path), data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else {
            Files.write(Paths.get(path), data);
        }
    }

    /**
     * Creates the directory with any missing parents; an existing one is left as it is.
     */
    public static final void makeDirectory(String path) throws Exception {
        Files.createDirectories(Paths.get(path));
    }

    public static final void deleteFile(String path) throws Exception {
        Files.deleteIfExists(Paths.get(path));
    }

    public static final boolean isDirectoryExists(String path) {
        return new File(path).isDirectory();
    }

    /**
     * Milliseconds since the epoch, or 0 when the file does not exist.
     */
    public static final long getLastModified(String path) {
        return new File(path).lastModified();
    }
}
