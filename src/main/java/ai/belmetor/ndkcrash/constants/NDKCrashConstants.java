package ai.belmetor.ndkcrash.constants;

/**
 * Backend paths, relative to the backend's base URL. ":crash_token" stands for the id the backend
 * gave the crash report.
 */
public final class NDKCrashConstants {

    public static final String URL = "/crashes/ndk";

    public static final String CRASH_LOGS_URL = "/crashes/:crash_token/state_logs";
}
