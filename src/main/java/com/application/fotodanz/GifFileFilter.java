/*
 * Accepts any file name that ends in .gif, in any letter case; the directory argument is not used.
 */
package com.application.fotodanz;

import java.io.File;
import java.io.FilenameFilter;

public final class GifFileFilter implements FilenameFilter {

    @Override
    public boolean accept(File sourceDir, String fileName) {
        return fileName.toLowerCase().endsWith(".gif");
    }

}
