/*
 * Runs a prepared conversion plan as a user-visible background job, refreshes the workspace paths
 * the plan reports, and shows the outcome in a dialog on the UI thread. run gives 80 of 100
 * progress units to generation and 20 to the refresh. The refresh runs after success, after a
 * reported error, and in the finally block when an exception skipped it. Each target path is
 * mapped to workspace files or containers, falling back to its parent folder, and refresh failures
 * are logged rather than thrown. Cancellation ends the job with CANCEL_STATUS and the refresh is
 * not redone.
 */
package id.ac.ui.cs.prices.bpmn.winvmj.ui.dialog;

import id.ac.ui.cs.prices.bpmn.winvmj.ui.Activator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

final class ConvertJob extends Job {

    static final String TITLE = "BPMN to WinVMJ Converter";

    private static final Logger LOGGER = Logger.getLogger(ConvertJob.class.getName());

    private final ConvertDialog.ConversionPlan plan;
    /**
     * Used only to post dialogs; when it is null or disposed, no dialog is shown.
     */
    private final Display display;

    ConvertJob(ConvertDialog.ConversionPlan plan, Display display) {
        super("Converting " + plan.bpmnFile().getFileName() + " to WinVMJ");
        this.plan = plan;
        this.display = display;
        // Marks the job as user-initiated, so the platform may show its progress to the user.
        setUser(true);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        SubMonitor progress = SubMonitor.convert(
                monitor,
                "Converting " + plan.bpmnFile().getFileName() + " to WinVMJ",
                100);
        // A job cancelled before it starts returns CANCEL_STATUS with nothing generated and
        // nothing refreshed.
        if (progress.isCanceled()) {
            return Status.CANCEL_STATUS;
        }
        LOGGER.fine(() -> "Starting ConvertJob for " + plan.bpmnFile() + " -> " + plan.outputFolder());

        // Together these flags tell finally whether generation began but an exception skipped the
        // refresh.
        boolean attemptedGeneration = false;
        boolean refreshed = false;
        try {
            attemptedGeneration = true;
            progress.subTask("Generating WinVMJ code");
            // Returns null on success or an error message; a non-null message is a handled
            // failure, not an exception.
            String executionError = ConvertDialog.executeConversionPlan(plan);
            progress.worked(80);
            if (executionError != null) {
                LOGGER.warning("BPMN to WinVMJ conversion failed for " + plan.bpmnFile() + ": " + executionError);
                Activator.logError("BPMN to WinVMJ conversion failed for " + plan.bpmnFile() + ": " + executionError, null);
                // On a cancelled monitor, split would throw OperationCanceledException, so a
                // NullProgressMonitor is used and the refresh still happens.
                refreshWorkspaceTargets(
                        ConvertDialog.collectRefreshTargets(plan),
                        progress.isCanceled() ? new NullProgressMonitor() : progress.split(20));
                refreshed = true;
                if (!progress.isCanceled()) {
                    show(MessageDialog.ERROR, executionError);
                }
                // Returns OK_STATUS even on failure, so the failure is reported only through the
                // dialog and the logs.
                return Status.OK_STATUS;
            }

            refreshWorkspaceTargets(
                    ConvertDialog.collectRefreshTargets(plan),
                    progress.isCanceled() ? new NullProgressMonitor() : progress.split(20));
            refreshed = true;
            // Cancellation during the refresh suppresses the success dialog, although the files
            // were generated.
            if (progress.isCanceled()) {
                return Status.CANCEL_STATUS;
            }

            show(MessageDialog.INFORMATION,
                    "Conversion completed!\nFiles generated in:\n" + plan.outputFolder().toAbsolutePath());
        } catch (OperationCanceledException ex) {
            // Cancelled while refreshing: not a failure, and the refresh is not redone.
            refreshed = true;
            return Status.CANCEL_STATUS;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failed to convert BPMN file: " + plan.bpmnFile(), ex);
            Activator.logError("Failed to convert BPMN file: " + plan.bpmnFile(), ex);
            if (!progress.isCanceled()) {
                show(MessageDialog.ERROR,
                        "Failed to convert BPMN: " + ConvertDialog.formatExceptionDetail(ex)
                                + "\n\nThe full stack trace was written to the Error Log (Window > Show View > Error Log).");
            }
        } finally {
            // When executeConversionPlan throws, refreshed stays false, so whatever output exists
            // is still refreshed here without reporting progress.
            if (attemptedGeneration && !refreshed) {
                refreshWorkspaceTargets(ConvertDialog.collectRefreshTargets(plan), new NullProgressMonitor());
            }
        }
        return Status.OK_STATUS;
    }

    static void refreshWorkspaceTargets(List<Path> targets, IProgressMonitor monitor) {
        IWorkspaceRoot root;
        try {
            // The workspace throws IllegalStateException when it is not running; the refresh is
            // then skipped entirely.
            root = ResourcesPlugin.getWorkspace().getRoot();
        } catch (IllegalStateException e) {
            LOGGER.fine("Workspace is not running; skipping workspace refresh");
            return;
        }
        if (targets == null || targets.isEmpty()) {
            return;
        }
        // One unit per target, and each target gets its own split.
        SubMonitor progress = SubMonitor.convert(monitor, "Refreshing workspace", targets.size());
        for (Path target : targets) {
            refreshTarget(root, target, progress.split(1));
        }
    }

    private static void refreshTarget(IWorkspaceRoot root, Path target, IProgressMonitor monitor) {
        try {
            // An existing regular file is refreshed alone at depth zero, once for every workspace
            // file mapped to its location.
            if (Files.isRegularFile(target)) {
                for (IFile file : root.findFilesForLocationURI(target.toUri())) {
                    file.refreshLocal(IResource.DEPTH_ZERO, monitor);
                }
                return;
            }

            // Fall back to the parent folder when the target itself is not mapped in the workspace
            IContainer[] containers = root.findContainersForLocationURI(target.toUri());
            // For example, if /ws/proj/out has no container mapping, /ws/proj is looked up instead
            // and refreshed at infinite depth.
            if (containers.length == 0 && target.getParent() != null) {
                containers = root.findContainersForLocationURI(target.getParent().toUri());
            }
            // Math.max keeps the work total positive when no container is found.
            SubMonitor progress = SubMonitor.convert(monitor, Math.max(1, containers.length));
            for (IContainer container : containers) {
                container.refreshLocal(IResource.DEPTH_INFINITE, progress.split(1));
                LOGGER.fine(() -> "Refreshed workspace container: " + container.getFullPath());
            }
        } catch (OperationCanceledException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Failed to refresh workspace folder: " + target, ex);
            Activator.logWarning("Failed to refresh workspace folder: " + target, ex);
        }
    }

    private void show(int kind, String message) {
        if (display == null || display.isDisposed()) {
            return;
        }
        // run executes on a worker thread, and SWT dialogs must be opened on the UI thread;
        // disposal is checked again because the display may close before the runnable executes.
        display.asyncExec(() -> {
            if (!display.isDisposed()) {
                MessageDialog.open(kind, display.getActiveShell(), TITLE, message, SWT.NONE);
            }
        });
    }
}
