/*
 * Tests ConvertDialog and ConvertJob on real temporary folders, with projects and files mocked by
 * UiTestSupport. The first test opens non-blocking dialogs and reads their widgets, the second
 * schedules jobs and collects the text of the result dialog through answerDialog, and the third
 * calls run directly with cancelled monitors while ResourcesPlugin is mocked statically. Each test
 * gets a fresh temporary root, so files written in one test never reach another.
 */
package id.ac.ui.cs.prices.bpmn.winvmj.ui.dialog;

import static id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport.answerDialog;
import static id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport.file;
import static id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport.project;
import static id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport.texts;
import static id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

class ConvertDialogTest {

    @TempDir
    Path root;

    @Test
    void refusesToStartWithoutModelOrOutputFolder() throws Exception {
        // The temporary root is empty, so findBpmnFiles returns no models: createDialogArea sets
        // the "holds no" error and createButtonsForButtonBar disables OK.
        ConvertDialog empty = new ConvertDialog(new Shell(Display.getDefault()), project(root, true));
        // Without blocking, open returns at once and the shell stays up, so the test can read its
        // widgets before closing it.
        empty.setBlockOnOpen(false);
        empty.open();
        String emptyTexts = texts(empty.getShell());
        // allMatch over an empty stream gives true, so assertFalse passing also proves that an OK
        // button exists and is disabled.
        boolean okEnabled = widgets(empty.getShell(), Button.class).stream()
                .filter(button -> button.getText().equals("OK"))
                .allMatch(Button::isEnabled);
        empty.close();
        assertTrue(emptyTexts.contains("holds no .bpmn or .bpmn2 file"), emptyTexts);
        assertFalse(okEnabled);

        Files.writeString(root.resolve("order.bpmn"), UiTestSupport.bpmn("Order", "Pay"));
        ConvertDialog dialog = new ConvertDialog(new Shell(Display.getDefault()), file(project(root, true), "order.bpmn"));
        dialog.setBlockOnOpen(false);
        dialog.open();
        // The output field is found by its default text, projectRoot resolved against "winvmj",
        // which is the value createDialogArea writes.
        Text output = widgets(dialog.getShell(), Text.class).stream()
                .filter(text -> text.getText().equals(root.resolve("winvmj").toString()))
                .findFirst()
                .orElseThrow();
        // okPressed strips this to an empty string, so it sets the error and returns before saving
        // editors or scheduling a job.
        output.setText("  ");
        dialog.okPressed();
        // The shell still exists because okPressed returned before super.okPressed could close the
        // dialog.
        assertNotNull(dialog.getShell(), "the dialog stays open");
        assertTrue(texts(dialog.getShell()).contains("Choose an output folder."));
        dialog.close();
        // find(null) lists all jobs, so zero means no ConvertJob was scheduled; the output folder
        // is absent because only the job creates it.
        assertEquals(0, Job.getJobManager().find(null).length);
        assertFalse(Files.exists(root.resolve("winvmj")));
    }

    @Test
    void failedConversionsReachTheErrorDialog() throws Exception {
        // Plain text fails the XML parse, so the generator throws a GenerationException,
        // executeConversionPlan returns its message, and the job's dialog shows it.
        Path notBpmn = Files.writeString(root.resolve("notes.bpmn"), "just text");
        assertTrue(convert(notBpmn, root.resolve("out")).contains("notes.bpmn is not a BPMN model"));

        // For a missing model, executeConversionPlan returns the not-found text before it creates
        // any output folder.
        assertTrue(convert(root.resolve("missing.bpmn2"), root.resolve("out"))
                .contains("BPMN file not found: " + root.resolve("missing.bpmn2")));

        // A regular file at the output path makes Files.createDirectories throw
        // FileAlreadyExistsException; as an IOException it is thrown, not returned, and the
        // expected text carries it in the toString form that formatExceptionDetail builds.
        Path occupied = Files.writeString(root.resolve("occupied"), "a file where the output folder goes");
        String failure = convert(notBpmn, occupied);
        assertTrue(failure.contains("Failed to convert BPMN: java.nio.file.FileAlreadyExistsException: " + occupied), failure);
        assertTrue(failure.contains("Error Log"), failure);
    }

    @Test
    void cancelledJobEndsCancelled() throws Exception {
        // The model is valid, so the only reason for the first run to write nothing is the monitor
        // that is already cancelled.
        Path model = Files.writeString(root.resolve("order.bpmn"), UiTestSupport.bpmn("Order", "Pay"));
        NullProgressMonitor cancelled = new NullProgressMonitor();
        cancelled.setCanceled(true);

        ConvertJob job = new ConvertJob(new ConvertDialog.ConversionPlan(model, root.resolve("out")), null);

        assertEquals(Status.CANCEL_STATUS, job.run(cancelled));
        assertFalse(Files.exists(root.resolve("out")));

        // The user cancels as the refresh of the generated output begins.
        NullProgressMonitor monitor = new NullProgressMonitor();
        IContainer output = mock(IContainer.class);
        IWorkspaceRoot workspaceRoot = mock(IWorkspaceRoot.class);
        when(workspaceRoot.findContainersForLocationURI(any())).thenReturn(new IContainer[] {output});
        IWorkspace workspace = mock(IWorkspace.class);
        // Cancelling inside getRoot lands after generation and the container lookup but before any
        // refresh, which the verify then checks never happened.
        when(workspace.getRoot()).thenAnswer(call -> {
            monitor.setCanceled(true);
            return workspaceRoot;
        });
        // The static mock holds only inside this block, so ResourcesPlugin behaves normally again
        // for later tests.
        try (MockedStatic<ResourcesPlugin> resources = mockStatic(ResourcesPlugin.class)) {
            resources.when(ResourcesPlugin::getWorkspace).thenReturn(workspace);
            assertEquals(Status.CANCEL_STATUS, job.run(monitor));
        }
        verify(output, never()).refreshLocal(anyInt(), any());
    }

    /**
     * Closes each dialog that opens (the label is null) and returns its texts; joinJobs waits for
     * the job, so its result dialog has been posted before the UI thread is drained.
     */
    private static String convert(Path bpmnFile, Path outputFolder) {
        ConvertJob job = new ConvertJob(new ConvertDialog.ConversionPlan(bpmnFile, outputFolder), Display.getDefault());
        return answerDialog(null, () -> {
            job.schedule();
            UiTestSupport.joinJobs();
        });
    }
}
