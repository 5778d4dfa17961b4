/*
 * Declares an empty final class with no members or behavior.
 */
package ai.belmetor.ndkcrash.configurations;

public final class NdkCrashSettingsHolder {
}
