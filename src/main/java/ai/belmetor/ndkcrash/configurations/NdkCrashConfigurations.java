/*
 * Declares no members; callers cast to NdkCrashConfigurationsImpl to read or write settings.
 */
package ai.belmetor.ndkcrash.configurations;

public interface NdkCrashConfigurations {

}
