package app.update;

import android.content.ComponentName;
import android.os.Bundle;

/**
 * The arguments of one Shizuku user service: the service class, the process name suffix, the
 * instance tag (instanceName), its version, and whether it is debuggable or outlives the app
 * (persistent).
 */
public final class ServiceHandle {
    public final ComponentName component;
    public boolean debuggable;
    public String processNameSuffix;
    public boolean persistent;
    public int versionCode;
    public String instanceName;

    public ServiceHandle(ComponentName component) {
        this.component = component;
    }

    /**
     * The options bundle the Shizuku server reads in addUserService and removeUserService.
     */
    public static Bundle toArguments(ServiceHandle service) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("shizuku:user-service-arg-component", service.component);
        arguments.putBoolean("shizuku:user-service-arg-debuggable", service.debuggable);
        arguments.putInt("shizuku:user-service-arg-version-code", service.versionCode);
        arguments.putBoolean("shizuku:user-service-arg-daemon", service.persistent);
        arguments.putString("shizuku:user-service-arg-process-name", service.processNameSuffix);
        if (service.instanceName != null) {
            arguments.putString("shizuku:user-service-arg-tag", service.instanceName);
        }
        return arguments;
    }
}
