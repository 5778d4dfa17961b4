/*
 * Handles the result of the logs request, the step that follows an accepted crash report. On
 * success it sets the incident to status 2, stores that, starts the attachment uploads and reports
 * a "synced" calibration event. On failure it only logs, leaving the status and the stored
 * incident unchanged.
 */
package ai.belmetor.ndkcrash.sync;

import ai.belmetor.commons.diagnostics.di.DiagnosticsLocator;
import ai.belmetor.commons.diagnostics.event.CalibrationDiagnosticEvent;
import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.ndkcrash.diagnostics.NdkIncidentType;
import ai.belmetor.ndkcrash.models.NdkCrashIncident;

public final class NdkCrashLogsCallbacks implements Request.Callbacks<RequestResponse, Throwable> {

    public final NdkCrashSyncManager manager;
    public final NdkCrashIncident incident;

    public NdkCrashLogsCallbacks(NdkCrashSyncManager manager, NdkCrashIncident incident) {
        this.manager = manager;
        this.incident = incident;
    }

    @Override
    public void onSucceeded(RequestResponse requestResponse) {
        // Stored before the attachments are sent, so the saved status shows the logs step done
        // even if any later upload fails.
        incident.syncStatus = 2;
        manager.cache.updateNdkCrash(incident);

        manager.sendCrashAttachments(incident);

        DiagnosticsLocator.getReporter()
                .report(new CalibrationDiagnosticEvent(new NdkIncidentType(), "synced"));
    }

    @Override
    public void onFailed(Throwable throwable) {
        BelmetorSDKLogger.e(
            "BELMETOR-NDK",
                "Sending NDK crash logs got error: " + throwable.toString()
        );
    }
}
