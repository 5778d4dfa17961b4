/*
 * File helpers for native crash handling: listing crash state files, reading a file as text or as
 * one serialized object, recursive deletion and quiet closing. Errors are logged under the
 * "BELMETOR-NDK" tag and end in a null result, an empty list or no action, instead of being
 * thrown. getCrashStateFiles returns File objects, while the read and delete methods take path
 * strings.
 */
package ai.belmetor.ndkcrash.utils;

import ai.belmetor.library.Belmetor;
import ai.belmetor.library.util.BelmetorSDKLogger;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public final class NdkCrashFileManager implements NdkFileOperations {

    /**
     * A null argument is ignored, and a failing close is only logged, so a call inside a finally
     * block cannot replace the method's result with an exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception e) {
            BelmetorSDKLogger.e("BELMETOR-NDK", e.toString(), e);
        }
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory. A null or missing path does nothing, and the boolean from delete is ignored, so a
     * failed deletion goes unreported.
     */
    public final void deleteRecursively(String path) {
        if (path == null) return;
        try {
            File pathFile = new File(path);
            if (!pathFile.exists())
                return;
            else if (pathFile.isDirectory()) {
                // listFiles gives null on an I/O error, and then only the directory itself is
                // deleted, which fails on a non-empty directory.
                File[] pathFiles = pathFile.listFiles();
                if (pathFiles != null) {
                    for (File file : pathFiles) {
                        deleteRecursively(file.getAbsolutePath());
                    }
                }
            }
            pathFile.delete();
        } catch (Exception e) {
            BelmetorSDKLogger.e("BELMETOR-NDK", e.toString(), e);
        }
    }

    /**
     * Gives the first object stored in the file, or null when the path is null, the file is
     * missing, or opening or deserializing fails.
     */
    public final Object readSerializedObject(String path) {
        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;
        try {
            if (path == null) {
                return null;
            }
            File serializedObjectFile = new File(path);
            if (serializedObjectFile.exists()) {
                fileIn = new FileInputStream(path);
                objectIn = new ObjectInputStream(fileIn);
                return objectIn.readObject();
            }
        } catch (Exception exc) {
            BelmetorSDKLogger.e("BELMETOR-NDK", exc.toString(), exc);
        } finally {
            try {
                if (fileIn != null) {
                    fileIn.close();
                }
                if (objectIn != null) {
                    objectIn.close();
                }
            } catch (Exception e) {
                BelmetorSDKLogger.e("BELMETOR-NDK", e.toString(), e);
            }
        }
        return null;
    }

    /**
     * Lines are joined without separators, so a file holding "a", a newline and "b" yields "ab",
     * and an empty file yields "". A null path, a missing file or a read error yields null.
     */
    public final String readFileContents(String path) {
        BufferedReader reader = null;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        try {
            if (path == null) {
                return null;
            }
            File sourceFile = new File(path);
            if (sourceFile.exists()) {
                StringBuilder temp = new StringBuilder();
                String line;

                fis = new FileInputStream(path);
                isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                reader = new BufferedReader(isr);
                line = reader.readLine();
                while (line != null) {
                    temp.append(line);
                    line = reader.readLine();
                }
                return temp.toString();
            }
        } catch (Exception e) {
            BelmetorSDKLogger.e("BELMETOR-NDK", e.toString(), e);
        } finally {
            // Each stream is closed on its own, so a stream still null because an earlier
            // constructor threw is skipped.
            closeQuietly(fis);
            closeQuietly(reader);
            closeQuietly(isr);
        }
        return null;
    }

    /**
     * Synchronized on this instance. Gives an empty list, never null, when there is no context, no
     * parent directory or no listing.
     */
    public final synchronized ArrayList<File> getCrashStateFiles() {
        ArrayList<File> crashFiles = new ArrayList<>();
        Context appContext = Belmetor.getApplicationContext();
        if (appContext != null) {
            // State files are looked for beside the files directory, so its parent is listed and
            // not the directory itself.
            File sdkNdkRoot = appContext.getFilesDir().getParentFile();
            NdkCrashFileFilter filter = new NdkCrashFileFilter();
            if (sdkNdkRoot != null) {
                File[] stateFiles = sdkNdkRoot.listFiles(filter);
                if (stateFiles != null) {
                    crashFiles.addAll(Arrays.asList(stateFiles));
                    return crashFiles;
                }
            }
        }
        return crashFiles;
    }

}
