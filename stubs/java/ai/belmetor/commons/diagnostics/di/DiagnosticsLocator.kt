// Stand-in for the host SDK's diagnostics: the reporter keeps each event whose incident type's
// predicate allows reporting.
package ai.belmetor.commons.diagnostics.di

import ai.belmetor.commons.diagnostics.event.CalibrationDiagnosticEvent
import java.util.concurrent.CopyOnWriteArrayList

class DiagnosticsReporter {
    val reported = CopyOnWriteArrayList<CalibrationDiagnosticEvent>()

    fun report(event: CalibrationDiagnosticEvent) {
        if (event.incidentType.reportingPredicate()) reported += event
    }
}

object DiagnosticsLocator {
    private val reporter = DiagnosticsReporter()

    @JvmStatic
    var ndkIncidentTypeGetter: (() -> CalibrationDiagnosticEvent.IncidentType)? = null

    @JvmStatic
    fun getReporter() = reporter
}
