/*
 * Empty final utility class in the NDK crash utils package.
 */
package ai.belmetor.ndkcrash.utils;

public final class NdkCrashUtils {
}
