/*
 * Accepts a session directory only when it holds an ndk/stacktrace.txt file.
 */
package ai.belmetor.ndkcrash.migration

import java.io.File

internal class MigrationFileFilter(migrator: NdkCrashMigrator) : (File) -> Boolean {
    override fun invoke(file: File): Boolean = NdkCrashMigrator.getStackTraceFile(file) != null
}
