// Stand-in for the host SDK's plug-in base class: the host calls these on each plug-in it loads.
package ai.belmetor.library.core.plugin;

import android.content.Context;

public abstract class Plugin {

    protected Context appContext;

    public void init(Context context) {
        appContext = context;
    }

    public abstract void wake();

    public abstract void sleep();

    public abstract void start(Context context);

    public abstract void stop();

    public abstract long getLastActivityTime();

    public abstract boolean isFeatureEnabled();
}
