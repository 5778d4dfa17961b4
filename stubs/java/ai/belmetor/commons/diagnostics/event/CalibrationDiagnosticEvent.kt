// Stand-in for the host SDK's calibration diagnostics event.
package ai.belmetor.commons.diagnostics.event

class CalibrationDiagnosticEvent(val incidentType: IncidentType, val action: String) {
    interface IncidentType {
        val diagnosticsName: String
        val reportingPredicate: () -> Boolean
    }
}
