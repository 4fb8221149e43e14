/*
 * Deletes a file or a folder tree, deepest entries first.
 */
package ru.pelraro.mrgservice.showcase.internal.utils;

import java.io.File;

public class FileUtils {

    public static void deleteDirectory(File directory) {
        // listFiles gives null for a plain file or a missing path, which is then deleted directly.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        // A folder must be empty before delete succeeds, hence after the children; its boolean
        // result is not checked.
        directory.delete();
    }
}
