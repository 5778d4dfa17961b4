/*
 * Empty interface in the NDK crash utils package, implemented by NdkCrashFileManager.
 */
package ai.belmetor.ndkcrash.utils;

public interface NdkFileOperations {
}
