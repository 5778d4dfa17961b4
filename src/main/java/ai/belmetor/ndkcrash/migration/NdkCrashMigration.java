/*
 * Declares one operation, migrateOldSessions, taking no arguments and returning nothing.
 */
package ai.belmetor.ndkcrash.migration;

public interface NdkCrashMigration {

    void migrateOldSessions();

}
