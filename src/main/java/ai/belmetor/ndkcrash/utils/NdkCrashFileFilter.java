package ai.belmetor.ndkcrash.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * To filter all NDK crash state files by name.
 * This filter using string based pattern to filter matching files.
 */
public final class NdkCrashFileFilter implements FilenameFilter {
    /**
     * The directory argument is ignored; only the bare name must match both prefix and ".txt"
     * suffix.
     */
    @Override
    public final boolean accept(File file, String name) {
        return name.startsWith("files:ndk_crash_state:") && name.endsWith(".txt");
    }
}
