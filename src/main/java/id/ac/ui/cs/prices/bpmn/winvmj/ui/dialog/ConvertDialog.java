/*
 * Asks which BPMN model to convert and where the WinVMJ code goes, then starts the conversion. For
 * a file the dialog shows that model; for a project it lists the project's .bpmn and .bpmn2 files
 * on disk, and a project with none cannot go ahead. The output folder defaults to a folder inside
 * the model's project, and a relative one is taken inside the project too. OK saves dirty editors
 * of the model first and schedules a ConvertJob only when that succeeded. The static helpers are
 * the steps the job runs: generation, the paths to refresh, and the text of an exception.
 */
package id.ac.ui.cs.prices.bpmn.winvmj.ui.dialog;

import id.ac.ui.cs.prices.bpmn.winvmj.generator.WinVmjGenerator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that converts a BPMN model into WinVMJ code.
 */
public class ConvertDialog extends TitleAreaDialog {

    /**
     * Absolute disk paths of the model to convert and of the folder that receives the code.
     */
    public record ConversionPlan(Path bpmnFile, Path outputFolder) {
    }

    private static final String DEFAULT_OUTPUT_FOLDER = "winvmj";

    // Exactly one of file and project is set.
    private final IFile file;
    private final IProject project;
    private final Path projectRoot;
    private List<Path> models;
    private Combo modelCombo;
    private Text outputText;

    public ConvertDialog(Shell parentShell, IFile file) {
        this(parentShell, file, null);
    }

    public ConvertDialog(Shell parentShell, IProject project) {
        this(parentShell, null, project);
    }

    private ConvertDialog(Shell parentShell, IFile file, IProject project) {
        super(parentShell);
        this.file = file;
        this.project = project;
        IProject modelProject = file != null ? file.getProject() : project;
        this.projectRoot = diskPath(modelProject.getLocation());
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(ConvertJob.TITLE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite body = new Composite(area, SWT.NONE);
        body.setLayoutData(new GridData(GridData.FILL_BOTH));
        body.setLayout(new GridLayout(3, false));
        setTitle("Convert a BPMN model to WinVMJ code");

        new Label(body, SWT.NONE).setText("BPMN model:");
        if (file != null) {
            models = List.of(diskPath(file.getLocation()));
            Text model = new Text(body, SWT.BORDER | SWT.READ_ONLY);
            model.setText(file.getFullPath().toString());
            model.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        } else {
            models = findBpmnFiles(projectRoot);
            modelCombo = new Combo(body, SWT.READ_ONLY);
            models.forEach(model -> modelCombo.add(projectRoot.relativize(model).toString()));
            modelCombo.select(0);
            modelCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        }

        new Label(body, SWT.NONE).setText("Output folder:");
        outputText = new Text(body, SWT.BORDER);
        outputText.setText(projectRoot.resolve(DEFAULT_OUTPUT_FOLDER).toString());
        outputText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button browse = new Button(body, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, event -> {
            DirectoryDialog chooser = new DirectoryDialog(getShell());
            chooser.setFilterPath(outputText.getText());
            String chosen = chooser.open();
            if (chosen != null) {
                outputText.setText(chosen);
            }
        });

        if (models.isEmpty()) {
            setErrorMessage("Project '" + project.getName() + "' holds no .bpmn or .bpmn2 file.");
        } else {
            setMessage("The generated WinVMJ modules are written into the output folder.");
        }
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        getButton(IDialogConstants.OK_ID).setEnabled(!models.isEmpty());
    }

    @Override
    protected void okPressed() {
        String folder = outputText.getText().strip();
        if (folder.isEmpty()) {
            setErrorMessage("Choose an output folder.");
            return;
        }
        Path model = modelCombo == null ? models.get(0) : models.get(modelCombo.getSelectionIndex());
        ConversionPlan plan = new ConversionPlan(model, projectRoot.resolve(folder).normalize());
        if (!DirtyBpmnEditorSaver.saveBeforeConvert(getShell(), file, project, plan.bpmnFile())) {
            return;
        }
        new ConvertJob(plan, getShell().getDisplay()).schedule();
        super.okPressed();
    }

    /**
     * Returns null on success, else the message to show; I/O failures are thrown.
     */
    static String executeConversionPlan(ConversionPlan plan) throws IOException {
        if (!Files.isRegularFile(plan.bpmnFile())) {
            return "BPMN file not found: " + plan.bpmnFile();
        }
        Files.createDirectories(plan.outputFolder());
        try {
            WinVmjGenerator.generate(plan.bpmnFile(), plan.outputFolder());
            return null;
        } catch (WinVmjGenerator.GenerationException e) {
            return e.getMessage();
        }
    }

    /**
     * The output folder holds everything the conversion wrote.
     */
    static List<Path> collectRefreshTargets(ConversionPlan plan) {
        return List.of(plan.outputFolder());
    }

    /**
     * Example: "java.io.IOException: disk full" and, on the next line, "Caused by: " with the
     * cause in the same form, for each cause in turn.
     */
    static String formatExceptionDetail(Exception exception) {
        StringBuilder detail = new StringBuilder(exception.toString());
        for (Throwable cause = exception.getCause(); cause != null; cause = cause.getCause()) {
            detail.append("\nCaused by: ").append(cause);
        }
        return detail.toString();
    }

    private static Path diskPath(IPath location) {
        return location.toFile().toPath().toAbsolutePath().normalize();
    }

    /**
     * Sorted, so the dialog lists the models in a stable order.
     */
    private static List<Path> findBpmnFiles(Path root) {
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(path -> Files.isRegularFile(path)
                    && DirtyBpmnEditorSaver.isBpmnFileName(path.getFileName().toString()))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
