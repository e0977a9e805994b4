// Stand-in for the maker's base framework, which no registry serves: only what this library calls.
package com.melnelor.bdf.util.base;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class FileUtil {
    /**
     * Reads the whole stream into a String in the given charset.
     */
    public static String toString(InputStream inputStream, Charset charset) throws IOException {
        return new String(inputStream.readAllBytes(), charset);
    }

}
