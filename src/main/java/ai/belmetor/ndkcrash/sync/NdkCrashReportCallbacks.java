/*
 * Handles the first sync request, which submits the crash report itself. On success it reads "id"
 * from the JSON body and marks the incident sent with it; a rate-limited id ends the flow by
 * deleting the local data, and any other id leads to updating the cache and sending the logs. A
 * RateLimitedException records when sending may resume and then drops the crash, while any other
 * failure is only logged and keeps the data.
 */
package ai.belmetor.ndkcrash.sync;

import ai.belmetor.commons.utils.RateLimiterUtilsKt;
import ai.belmetor.library.networkv2.RateLimitedException;
import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurationsImpl;
import ai.belmetor.ndkcrash.models.NdkCrashIncident;

import org.json.JSONException;
import org.json.JSONObject;

public final class NdkCrashReportCallbacks implements Request.Callbacks<RequestResponse, Throwable> {

    public final NdkCrashSyncManager manager;
    public final NdkCrashIncident incident;

    public NdkCrashReportCallbacks(NdkCrashSyncManager manager, NdkCrashIncident incident) {
        this.manager = manager;
        this.incident = incident;
    }

    @Override
    public void onSucceeded(RequestResponse requestResponse) {
        Object response = requestResponse.getResponseBody();
        // With a null body nothing runs, so the incident keeps its current state.
        if (response != null) {
            try {
                // Falls back to null when "id" is absent, which skips the rate-limited branch but
                // still marks the crash sent with a null id.
                String id = new JSONObject(response.toString()).optString("id", null);
                if (id != null && RateLimiterUtilsKt.hasRateLimitedPrefix(id)) {
                    manager.markCrashSent(incident, id);
                    manager.deleteCrashData(incident);
                    return;
                }
                manager.markCrashSent(incident, id);
                manager.cache.updateNdkCrash(incident);
                manager.sendCrashLogs(incident);
            } catch (JSONException e) {
                BelmetorSDKLogger.e(
                        "BELMETOR-NDK",
                        "Error while parsing NDK crash response: " + e.getMessage()
                );
            }
        }
    }

    @Override
    public void onFailed(Throwable throwable) {
        if (throwable instanceof RateLimitedException) {
            RateLimitedException exception = (RateLimitedException) throwable;
            ((NdkCrashConfigurationsImpl) manager.configurations).setRateLimitedUntil(exception.getPeriod());
            BelmetorSDKLogger.d(
                    "BELMETOR-NDK",
                    "You've reached the maximum number of requests in NDK Crashes. You can read more about our rate limiting policy at this link"
            );
            manager.deleteCrashData(incident);
        } else {
            BelmetorSDKLogger.e(
                    "BELMETOR-NDK",
                    "Sending NDK crash got error: " + throwable.toString()
            );
        }
    }
}
