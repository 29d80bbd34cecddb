/*
 * Test support: mocked workspace files and projects over real folders, BPMN models to convert,
 * and answering the dialogs the plug-in opens on the UI thread.
 */
package id.ac.ui.cs.prices.bpmn.winvmj.ui;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class UiTestSupport {

    private UiTestSupport() {
    }

    public static IProject project(Path root, boolean open) {
        IProject project = mock(IProject.class);
        when(project.getName()).thenReturn(root.getFileName().toString());
        when(project.getLocation()).thenReturn(org.eclipse.core.runtime.Path.fromOSString(root.toString()));
        when(project.isOpen()).thenReturn(open);
        return project;
    }

    public static IFile file(IProject project, String name) {
        IPath relative = org.eclipse.core.runtime.Path.fromPortableString(name);
        IPath location = project.getLocation().append(relative);
        IPath fullPath = org.eclipse.core.runtime.Path.ROOT.append(project.getName()).append(relative);
        IFile file = mock(IFile.class);
        when(file.getName()).thenReturn(relative.lastSegment());
        when(file.getFileExtension()).thenReturn(relative.getFileExtension());
        when(file.getProject()).thenReturn(project);
        when(file.getLocation()).thenReturn(location);
        when(file.getFullPath()).thenReturn(fullPath);
        return file;
    }

    /**
     * BPMN 2.0 XML with one process holding one user task per task name.
     */
    public static String bpmn(String processName, String... taskNames) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" id=\"d\">\n")
                .append("  <bpmn2:process id=\"p\" name=\"").append(processName).append("\">\n");
        for (int i = 0; i < taskNames.length; i++) {
            xml.append("    <bpmn2:userTask id=\"t").append(i).append("\" name=\"").append(taskNames[i]).append("\"/>\n");
        }
        return xml.append("  </bpmn2:process>\n</bpmn2:definitions>\n").toString();
    }

    /**
     * Runs the action on the UI thread, then what it posted there, and answers each dialog that
     * opens meanwhile: presses its button labelled pressLabel, or closes it when that is null.
     * Returns the dialogs' titles and texts, one a line, or "" when no dialog opened.
     */
    public static String answerDialog(String pressLabel, Runnable action) {
        Display display = Display.getDefault();
        StringBuilder texts = new StringBuilder();
        Runnable[] answer = new Runnable[1];
        answer[0] = () -> {
            for (Shell shell : display.getShells()) {
                if (shell.getData() instanceof Window window && shell.isVisible()) {
                    texts.append(shell.getText()).append('\n').append(texts(shell));
                    widgets(shell, Button.class).stream()
                            .filter(button -> button.getText().equals(pressLabel))
                            .findFirst()
                            .ifPresentOrElse(button -> button.notifyListeners(SWT.Selection, null), window::close);
                    break;
                }
            }
            display.timerExec(20, answer[0]);
        };
        display.timerExec(20, answer[0]);
        try {
            action.run();
            while (display.readAndDispatch()) {
                // Runs what the action posted to the UI thread, such as a job's result dialog.
            }
        } finally {
            display.timerExec(-1, answer[0]);
        }
        return texts.toString();
    }

    public static String texts(Control control) {
        StringBuilder texts = new StringBuilder();
        for (Control widget : widgets(control, Control.class)) {
            if (widget instanceof Label label) {
                texts.append(label.getText()).append('\n');
            } else if (widget instanceof Text text) {
                texts.append(text.getText()).append('\n');
            }
        }
        return texts.toString();
    }

    /**
     * The control and all controls inside it that are of the given type.
     */
    public static <T extends Control> List<T> widgets(Control control, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                found.addAll(widgets(child, type));
            }
        }
        return found;
    }

    public static void joinJobs() {
        try {
            Job.getJobManager().join(null, null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
