/*
 * Opens the BPMN to WinVMJ conversion dialog for whatever the user selected. The handler resolves
 * a selection, preferring the right-click menu selection, and adapts its first element to a file
 * or, failing that, to a project. A file must have a BPMN extension and a project must be open
 * before a ConvertDialog is built for it; anything else gets an error dialog. Failures while
 * building or opening the dialog are logged and reported, and the handler always returns null.
 */
package id.ac.ui.cs.prices.bpmn.winvmj.ui.handler;

import id.ac.ui.cs.prices.bpmn.winvmj.ui.Activator;
import id.ac.ui.cs.prices.bpmn.winvmj.ui.dialog.ConvertDialog;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the BPMN to WinVMJ conversion dialog.
 */
public class OpenConverterHandler extends AbstractHandler {

    // Project nature ID of BPMN-VP projects.
    public static final String BPMNVP_NATURE_ID =
            "bpmn.vp.to.bpmn.transformer.ui.bpmnVpNature";

    private static final Logger LOGGER =
            Logger.getLogger(OpenConverterHandler.class.getName());

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        LOGGER.fine("OpenConverterHandler execute invoked");
        // The checked variant throws ExecutionException when there is no active window, so window
        // is non-null from here on.
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);

        ISelection selection = resolveSelection(event);

        if (selection instanceof IStructuredSelection structuredSelection && !structuredSelection.isEmpty()) {
            // Only the first element is used; further elements of a multi-selection are ignored.
            Object element = structuredSelection.getFirstElement();

            IFile file = Adapters.adapt(element, IFile.class);
            // File adaptation wins: a selected .bpmn2 file yields a file and a null project, so
            // the project branch runs only for elements that do not adapt to IFile.
            IProject project = file != null ? null : Adapters.adapt(element, IProject.class);

            if (file == null && project == null) {
                MessageDialog.openError(
                        window.getShell(),
                        "BPMN to WinVMJ Converter",
                        "Select a .bpmn2 file or an open BPMN-VP project first.");
                return null;
            }

            // Dialog construction is inside the try as well as open(), so a failing ConvertDialog
            // constructor is also caught and reported.
            try {
                ConvertDialog dialog;

                if (file != null) {
                    // For example, "order.bpmn" and "order.BPMN2" pass, while "order.xml" is
                    // rejected.
                    if (!isSupportedBpmnFile(file)) {
                        MessageDialog.openError(
                                window.getShell(),
                                "BPMN to WinVMJ Converter",
                                "Select a .bpmn2 file or an open BPMN-VP project first.");
                        return null;
                    }

                    LOGGER.fine(() -> "Opening ConvertDialog for file " + file.getFullPath());
                    dialog = new ConvertDialog(window.getShell(), file);
                } else {
                    // A closed project is rejected here, before any dialog is built for it.
                    if (!project.isOpen()) {
                        MessageDialog.openError(
                                window.getShell(),
                                "BPMN to WinVMJ Converter",
                                "Project '" + project.getName() + "' is closed. Open it first.");
                        return null;
                    }

                    LOGGER.fine(() -> "Opening ConvertDialog for BPMN-VP project " + project.getName());
                    dialog = new ConvertDialog(window.getShell(), project);
                }

                // The dialog's return code is only logged and never changes what the handler
                // returns.
                int result = dialog.open();
                LOGGER.fine(() -> "ConvertDialog returned: " + result);
            } catch (Exception e) {
                // The error goes to both java.util.logging and the plugin log through Activator
                // before the user sees the message.
                LOGGER.log(Level.SEVERE, "Failed to open BPMN to WinVMJ converter dialog", e);
                Activator.logError("Failed to open BPMN to WinVMJ converter dialog", e);
                MessageDialog.openError(
                        window.getShell(),
                        "Error",
                        "Failed to open dialog: " + e.getMessage());
            }

            return null;
        }

        // Reached when the selection is not structured or is empty.
        MessageDialog.openError(
                window.getShell(),
                "BPMN to WinVMJ Converter",
                "Select a .bpmn2 file or an open BPMN-VP project first.");
        return null;
    }

    /**
     * Checks whether the supplied file is a BPMN model file (.bpmn2 or .bpmn).
     *
     * @param file selected file
     * @return {@code true} when file is a supported BPMN model
     */
    static boolean isSupportedBpmnFile(IFile file) {
        if (file == null) return false;
        // getFileExtension can return null for a name without a dot, which the null check turns
        // into false.
        String ext = file.getFileExtension();
        return ext != null && ("bpmn2".equalsIgnoreCase(ext) || "bpmn".equalsIgnoreCase(ext));
    }

    /**
     * Resolves the selection from the active menu first when it is non-empty,
     * otherwise falls back to the current selection.
     */
    static ISelection resolveSelection(ExecutionEvent event) {
        ISelection menuSelection = HandlerUtil.getActiveMenuSelection(event);
        // A menu selection is used only if it is structured and non-empty; otherwise the window's
        // current selection is returned, which may itself be empty or null.
        if (menuSelection instanceof IStructuredSelection structuredSelection
                && !structuredSelection.isEmpty()) {
            return menuSelection;
        }

        return HandlerUtil.getCurrentSelection(event);
    }

}
