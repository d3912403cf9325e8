/*
 * Compresses whole byte arrays to GZIP and back, and inflates zlib data. Each method wraps the
 * array in an in-memory stream, so the full input and output are held in memory at once.
 */
package com.braledex.crossroads.phoenix.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Compression helpers for HTTP bodies.
 */
public class SerializeTools {

    public static final byte[] compressGZIP(byte[] data) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The GZIP stream must close before toByteArray, because closing writes the trailer;
        // without it the result would be cut short.
        try (GZIPOutputStream gz = new GZIPOutputStream(baos)) {
            gz.write(data);
        }
        return baos.toByteArray();
    }

    public static final byte[] uncompressGZIP(byte[] data) throws Exception {
        try (InputStream is = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return is.readAllBytes();
        }
    }

    public static final byte[] uncompressZLIB(byte[] data) throws Exception {
        try (InputStream is = new InflaterInputStream(new ByteArrayInputStream(data))) {
            return is.readAllBytes();
        }
    }
}
