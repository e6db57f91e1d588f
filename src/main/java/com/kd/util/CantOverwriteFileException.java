package com.kd.util;

import java.io.IOException;

/**
 * Thrown when a file exists and overwriting was not allowed.
 */
public class CantOverwriteFileException extends IOException {
    public CantOverwriteFileException(String path) {
        super("File already exists : " + path);
    }
}
