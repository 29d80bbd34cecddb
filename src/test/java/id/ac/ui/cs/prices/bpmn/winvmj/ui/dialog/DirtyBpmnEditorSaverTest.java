/*
 * Tests the three static steps of DirtyBpmnEditorSaver one by one: findDirtyEditors over workbench
 * pages with a matcher and two workspace lookups, convertInputMatcher built from a selected file,
 * a project or a target path, and saveMatchingEditors with a confirm callback and an error sink.
 * Pages, editors and inputs are Mockito mocks, and files come from UiTestSupport under a project
 * at /ws/proj that never has to exist on disk.
 */
package id.ac.ui.cs.prices.bpmn.winvmj.ui.dialog;

import static id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport.file;
import static id.ac.ui.cs.prices.bpmn.winvmj.ui.UiTestSupport.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import id.ac.ui.cs.prices.bpmn.winvmj.ui.dialog.DirtyBpmnEditorSaver.DirtyEditor;
import id.ac.ui.cs.prices.bpmn.winvmj.ui.dialog.DirtyBpmnEditorSaver.EditorTarget;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.jupiter.api.Test;

class DirtyBpmnEditorSaverTest {

    /**
     * What a modeler editor exposes; the saver finds it by reflection.
     */
    public interface ModelFileEditor {
        IFile getModelFile();
    }

    /**
     * Only the mocks read this path, so it needs no folder; it gives the project the name "proj",
     * which appears in the file labels asserted below.
     */
    private final IProject project = project(Path.of("/ws/proj"), true);
    /**
     * Its full path is /proj/models/order.bpmn, which gives the label "proj/models/order.bpmn" in
     * the expected result.
     */
    private final IFile order = file(project, "models/order.bpmn");

    @Test
    void findsDirtyEditorsOfTheModelOnce() {
        // This editor sits on both pages, yet the expected result holds order.bpmn only once.
        IEditorPart byFileInput = editor(fileInput(order));
        IFile modelerFile = file(project, "a.bpmn2");
        // Only the extra interface exposes the model file, so this editor is matched through
        // getModelFile and not through its input.
        IEditorPart modeler = mock(IEditorPart.class, withSettings().extraInterfaces(ModelFileEditor.class));
        when(modeler.isDirty()).thenReturn(true);
        when(((ModelFileEditor) modeler).getModelFile()).thenReturn(modelerFile);
        IEditorPart outside = editor(uriInput(Path.of("/elsewhere/order.bpmn")));
        IEditorPart otherFile = editor(fileInput(file(project, "notes.txt")));
        // It edits the same file as byFileInput but reports itself clean; either way the result
        // holds order.bpmn once.
        IEditorPart clean = editor(fileInput(order));
        when(clean.isDirty()).thenReturn(false);
        IWorkbenchPage first = page(byFileInput, otherFile, modeler, clean);
        IWorkbenchPage second = page(byFileInput, outside);

        // The lookups find no workspace file for any path or URI, so the outside editor is matched
        // only by the disk path given as the target.
        List<DirtyEditor> found = DirtyBpmnEditorSaver.findDirtyEditors(List.of(first, second),
                DirtyBpmnEditorSaver.convertInputMatcher(null, project, Path.of("/elsewhere/order.bpmn")),
                path -> null, uri -> new IFile[0]);

        // The expected order is not the one in which the pages are read (order.bpmn comes first
        // there) but that of the labels as strings, where '/' sorts before 'p'; notes.txt is
        // dropped by the matcher.
        assertEquals(List.of("/elsewhere/order.bpmn", "proj/a.bpmn2", "proj/models/order.bpmn"),
                found.stream().map(entry -> entry.target().label()).toList());
        // The kept entry for order.bpmn names the first page, the one where that editor was met
        // first.
        assertEquals(first, found.get(2).page());
    }

    @Test
    void matchesTheSelectedFileTheTargetPathOrTheProjectsModels() {
        // A selected file is matched either as the same IFile or as a target that has only the
        // same disk path; another file at another path fails.
        Predicate<EditorTarget> byFile = DirtyBpmnEditorSaver.convertInputMatcher(order, null, Path.of("/ws/proj/models/order.bpmn"));
        assertTrue(byFile.test(new EditorTarget(order, null, "")));
        assertTrue(byFile.test(new EditorTarget(null, Path.of("/ws/proj/models/order.bpmn"), "")));
        assertFalse(byFile.test(new EditorTarget(file(project, "other.bpmn"), Path.of("/ws/proj/other.bpmn"), "")));

        // With no target path, a project matches by file extension, ignoring case, at any depth
        // below its root; /ws/proj2 shares the text prefix but lies outside /ws/proj, and a null
        // target gives false.
        Predicate<EditorTarget> byProject = DirtyBpmnEditorSaver.convertInputMatcher(null, project, null);
        assertTrue(byProject.test(new EditorTarget(file(project, "other.BPMN2"), null, "")));
        assertTrue(byProject.test(new EditorTarget(null, Path.of("/ws/proj/x/y.bpmn"), "")));
        assertFalse(byProject.test(new EditorTarget(null, Path.of("/ws/proj2/y.bpmn"), "")));
        assertFalse(byProject.test(new EditorTarget(file(project, "notes.txt"), Path.of("/ws/proj/notes.txt"), "")));
        assertFalse(byProject.test(null));
    }

    @Test
    void savesOnlyWhatTheUserConfirmedAndReportsFailures() {
        List<String> errors = new ArrayList<>();
        IWorkbenchPage page = mock(IWorkbenchPage.class);
        DirtyEditor saved = dirty(page, "p/a.bpmn");
        // A successful save is modelled by the editor turning clean once saveEditor is called.
        when(page.saveEditor(saved.editor(), false)).thenAnswer(call -> {
            when(saved.editor().isDirty()).thenReturn(false);
            return true;
        });

        // The confirm callback refuses, so the result is false, no editor is saved, and no error
        // is reported, as the empty errors list later shows.
        assertFalse(DirtyBpmnEditorSaver.saveMatchingEditors(List.of(saved), labels -> false, errors::add));
        verify(page, never()).saveEditor(saved.editor(), false);

        List<List<String>> asked = new ArrayList<>();
        // List.add returns true, so the callback both confirms and records the labels it was
        // shown.
        assertTrue(DirtyBpmnEditorSaver.saveMatchingEditors(List.of(saved), labels -> asked.add(labels), errors::add));
        assertEquals(List.of(List.of("p/a.bpmn")), asked);
        assertEquals(List.of(), errors);

        // The editors are built to fail in different ways: refused uses the mock's default false
        // from saveEditor, sameFile repeats a label, throwing throws, and stillDirty reports
        // success but stays dirty.
        DirtyEditor refused = dirty(page, "p/b.bpmn");
        DirtyEditor sameFile = dirty(page, "p/b.bpmn");
        DirtyEditor throwing = dirty(page, "p/c.bpmn");
        DirtyEditor stillDirty = dirty(page, "p/d.bpmn");
        when(page.saveEditor(throwing.editor(), false)).thenThrow(new IllegalStateException("disk full"));
        when(page.saveEditor(stillDirty.editor(), false)).thenReturn(true);

        assertFalse(DirtyBpmnEditorSaver.saveMatchingEditors(List.of(refused, sameFile, throwing, stillDirty),
                labels -> asked.add(labels), errors::add));
        // The repeated label p/b.bpmn is asked about only once.
        assertEquals(List.of("p/b.bpmn", "p/c.bpmn", "p/d.bpmn"), asked.get(1));
        // All failures are gathered into one message, one line for each label, with each label
        // listed once.
        assertEquals(List.of("Could not save the following files before converting:\n\n- p/b.bpmn\n- p/c.bpmn\n- p/d.bpmn\n\n"
                + "Save them manually and try again."), errors);
    }

    /**
     * The target carries only a label, which is all saveMatchingEditors needs besides the page and
     * the editor.
     */
    private static DirtyEditor dirty(IWorkbenchPage page, String label) {
        IEditorPart editor = mock(IEditorPart.class);
        when(editor.isDirty()).thenReturn(true);
        return new DirtyEditor(page, editor, new EditorTarget(null, null, label));
    }

    private static IEditorPart editor(IEditorInput input) {
        IEditorPart editor = mock(IEditorPart.class);
        when(editor.isDirty()).thenReturn(true);
        when(editor.getEditorInput()).thenReturn(input);
        return editor;
    }

    private static IFileEditorInput fileInput(IFile file) {
        IFileEditorInput input = mock(IFileEditorInput.class);
        when(input.getFile()).thenReturn(file);
        return input;
    }

    private static IURIEditorInput uriInput(Path path) {
        IURIEditorInput input = mock(IURIEditorInput.class);
        when(input.getURI()).thenReturn(path.toUri());
        return input;
    }

    /**
     * The page returns these editors as dirty whatever their own isDirty answers.
     */
    private static IWorkbenchPage page(IEditorPart... dirtyEditors) {
        IWorkbenchPage page = mock(IWorkbenchPage.class);
        when(page.getDirtyEditors()).thenReturn(dirtyEditors);
        return page;
    }
}
