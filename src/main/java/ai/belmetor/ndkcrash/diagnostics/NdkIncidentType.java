/*
 * Identifies NDK crashes to calibration diagnostics by the name "ndk", and supplies the shared
 * NdkReportingPredicate singleton as the test for whether to report them.
 */
package ai.belmetor.ndkcrash.diagnostics;

import ai.belmetor.commons.diagnostics.event.CalibrationDiagnosticEvent;

import kotlin.jvm.functions.Function0;

public final class NdkIncidentType implements CalibrationDiagnosticEvent.IncidentType {

    @Override
    public String getDiagnosticsName() {
        return "ndk";
    }

    @Override
    public Function0<Boolean> getReportingPredicate() {
        return reportingPredicate;
    }

    public final NdkReportingPredicate reportingPredicate = NdkReportingPredicate.INSTANCE;
}
