/*
 * Declares an empty final class with no members or behavior.
 */
package ai.belmetor.ndkcrash.models;

public final class NdkCrashModelsHolder {
}
