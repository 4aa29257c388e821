package com.lanlano.nexmusicplayer.utils;

import android.content.Context;

import java.io.File;

/**
 * File operations used by track deletion. Removing the MediaStore row is left to the caller.
 */
public class FileUtils {

    /**
     * The context is not kept; deleting needs only the File.
     */
    public FileUtils(Context context) {
    }

    /**
     * Deletes the file from storage. Returns true only if the file was deleted, so a missing file
     * or one the app may not write counts as a failure.
     */
    public boolean deleteFile(File file) {
        return file.delete();
    }
}
