/*
 * Runs OpenConverterHandler.execute end to end on the real SWT display. An evaluation context
 * carries a mocked workbench window and the menu and current selections. answerDialog presses OK
 * in the ConvertDialog and closes the result dialog, and joinJobs waits for the ConvertJob so that
 * the generated files can be read from the temporary workspace. The rejection test expects the
 * handler to show its message dialog and write nothing.
 */
package id.ac.ui.cs.prices.bpmn.winvmj.ui.handler;

import static id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport.answerDialog;
import static id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport.bpmn;
import static id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport.file;
import static id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenConverterHandlerTest {

    @TempDir
    Path workspace;

    @Test
    void convertsRightClickedFileIntoOutputFolder() throws Exception {
        // Naming the folder "shop" gives the project that name, so the read-only model field shows
        // /shop/order.bpmn2.
        Path root = Files.createDirectories(workspace.resolve("shop"));
        Files.writeString(root.resolve("order.bpmn2"), bpmn("Order Process", "Check Stock", "Ship Order"));
        Object file = file(project(root, true), "order.bpmn2");

        String dialogs = answerDialog("OK", () -> {
            execute(new StructuredSelection(file), StructuredSelection.EMPTY);
            UiTestSupport.joinJobs();
        });

        assertTrue(dialogs.contains("/shop/order.bpmn2") && dialogs.contains("Conversion completed!"), dialogs);
        // "Order Process" splits into Order and Process, giving module order.process, package
        // folder order/process and class OrderProcess; the tasks give checkStock and shipOrder.
        String source = Files.readString(root.resolve("winvmj/order.process/order/process/OrderProcess.java"));
        assertTrue(source.contains("checkStock()") && source.contains("shipOrder()"), source);
    }

    @Test
    void convertsFirstModelOfSelectedProject() throws Exception {
        Path root = Files.createDirectories(workspace.resolve("vp"));
        // The model lies in a subfolder, which findBpmnFiles still reaches; notes.txt is not
        // listed, so the combo's selected first entry is b.bpmn.
        Files.writeString(Files.createDirectories(root.resolve("models")).resolve("b.bpmn"), bpmn("Billing", "Send Invoice"));
        Files.writeString(root.resolve("notes.txt"), "not a model");
        IProject project = project(root, true);

        String dialogs = answerDialog("OK", () -> {
            execute(StructuredSelection.EMPTY, new StructuredSelection(project));
            UiTestSupport.joinJobs();
        });

        assertTrue(dialogs.contains("Convert a BPMN model to WinVMJ code") && dialogs.contains("Conversion completed!"), dialogs);
        // "Billing" is a single word, so the module, the package folder and the class are all
        // named from it: billing/billing/Billing.java.
        assertTrue(Files.readString(root.resolve("winvmj/billing/billing/Billing.java")).contains("sendInvoice()"));
    }

    @Test
    void rejectsSelectionsItCannotConvert() throws Exception {
        Path root = Files.createDirectories(workspace.resolve("p"));
        String select = "Select a .bpmn2 file or an open BPMN-VP project first.";

        // The main menu has no menu selection, so the current selection is used.
        assertTrue(answerDialog(null, () -> execute(StructuredSelection.EMPTY,
                new StructuredSelection(file(project(root, true), "notes.txt")))).contains(select));
        // Empty selections, and a plain string, give the same prompt as a non-model file.
        assertTrue(answerDialog(null, () -> execute(StructuredSelection.EMPTY, StructuredSelection.EMPTY)).contains(select));
        assertTrue(answerDialog(null, () -> execute(StructuredSelection.EMPTY, new StructuredSelection("text"))).contains(select));
        // A closed project gets its own message; the name 'p' comes from the folder name through
        // project().
        assertTrue(answerDialog(null, () -> execute(new StructuredSelection(project(root, false)), StructuredSelection.EMPTY))
                .contains("Project 'p' is closed. Open it first."));
        // None of the rejected selections creates the default output folder.
        assertFalse(Files.exists(root.resolve("winvmj")));
    }

    private static void execute(Object menuSelection, Object currentSelection) {
        IWorkbenchWindow window = mock(IWorkbenchWindow.class);
        // Each call gets a new shell, which serves as the parent of the dialogs the handler opens.
        when(window.getShell()).thenReturn(new Shell(Display.getDefault()));
        EvaluationContext context = new EvaluationContext(null, new Object());
        context.addVariable(ISources.ACTIVE_WORKBENCH_WINDOW_NAME, window);
        context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, menuSelection);
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, currentSelection);
        try {
            // execute is expected to return null; its checked exception is wrapped so that this
            // method fits the Runnable that answerDialog takes.
            assertEquals(null, new OpenConverterHandler().execute(new ExecutionEvent(null, Map.of(), null, context)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
