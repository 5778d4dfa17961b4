/*
 * Declares no members; NDKCrashPlugin casts it to NDKCrashManagerImpl for every call.
 */
package ai.belmetor.ndkcrash;

public interface NDKCrashManager {

}
