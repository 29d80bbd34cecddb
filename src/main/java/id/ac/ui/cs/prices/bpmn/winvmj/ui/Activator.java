/*
 * Keeps the OSGi bundle context from start to stop and sends info, warning and error messages to
 * the Eclipse platform log under PLUGIN_ID. Logging finds the bundle through the stored context,
 * or through this class when no context is set. When neither yields a log, the message is dropped
 * without error.
 */
package id.ac.ui.cs.prices.bpmn.winvmj.ui;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Activator for the BPMN to WinVMJ Eclipse plugin.
 */
public class Activator implements BundleActivator {
    
    public static final String PLUGIN_ID = "bpmn.winvmj.ui";
    
    /**
     * Static so that the static log helpers can reach it; it is null before start and after stop.
     */
    private static BundleContext context;
    
    public static BundleContext getContext() {
        return context;
    }
    
    @Override
    public void start(BundleContext bundleContext) {
        context = bundleContext;
    }
    
    @Override
    public void stop(BundleContext bundleContext) {
        context = null;
    }

    public static void logInfo(String message) {
        log(IStatus.INFO, message, null);
    }

    public static void logWarning(String message, Throwable throwable) {
        log(IStatus.WARNING, message, throwable);
    }

    public static void logError(String message, Throwable throwable) {
        log(IStatus.ERROR, message, throwable);
    }

    static void log(int severity, String message, Throwable throwable) {
        ILog eclipseLog = eclipseLog();
        if (eclipseLog == null) {
            return;
        }
        // A null message becomes an empty string before the Status is built, and a null throwable
        // is passed through as is.
        eclipseLog.log(new Status(severity, PLUGIN_ID, message == null ? "" : message, throwable));
    }

    private static ILog eclipseLog() {
        try {
            Bundle bundle = context != null ? context.getBundle() : FrameworkUtil.getBundle(Activator.class);
            if (bundle == null) {
                return null;
            }
            return Platform.getLog(bundle);
        } catch (RuntimeException | LinkageError exception) {
            return null;
        }
    }
}
