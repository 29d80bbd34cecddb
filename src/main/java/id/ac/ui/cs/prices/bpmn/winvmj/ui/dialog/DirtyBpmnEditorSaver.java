/*
 * Finds dirty editors in all open workbench windows whose input is the BPMN source about to be
 * converted, asks the user to save them, and saves them before conversion goes ahead.
 * saveBeforeConvert drives the flow in a fixed order. It gathers pages, builds a matcher from the
 * selected file, project or target path, resolves each dirty editor's input to a workspace file,
 * disk path and label, then confirms and saves. Resolution tries several input shapes, using
 * reflection for editors or inputs that expose model-file or model-URI methods. Lookups,
 * confirmation and error reporting are passed in as functions, so the package-visible helpers
 * touch the workbench only through those arguments.
 */
package id.ac.ui.cs.prices.bpmn.winvmj.ui.dialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

final class DirtyBpmnEditorSaver {

	/**
	 * Either or both of workspaceFile and diskPath may be null; diskPath is always absolute and
	 * normalized when set, and label is the text shown in dialogs and used to sort and
	 * deduplicate.
	 */
	record EditorTarget(IFile workspaceFile, Path diskPath, String label) {
	}

	/**
	 * The owning page is kept because saving goes through that page, not the editor itself.
	 */
	record DirtyEditor(IWorkbenchPage page, IEditorPart editor, EditorTarget target) {
	}

	/**
	 * Both fields are null when the input exposes no model URI.
	 */
	private record ModelUriResult(IFile workspaceFile, Path diskPath) {
	}

	private static final Logger LOGGER = Logger.getLogger(DirtyBpmnEditorSaver.class.getName());
	private static final String DIALOG_TITLE = "BPMN to WinVMJ Converter";
	private static final String ACTION_VERB = "converting";

	private DirtyBpmnEditorSaver() {
	}

	/**
	 * Returns true when nothing blocks conversion: no open pages, no matching dirty editor, or
	 * every match saved. Returns false when the user cancels or a save fails, after the error
	 * dialog has been shown.
	 */
	static boolean saveBeforeConvert(final Shell shell,
			final IFile selectedFile,
			final IProject selectedProject,
			final Path targetBpmnFile) {
		final List<IWorkbenchPage> pages = openWorkbenchPages();
		if (pages.isEmpty()) {
			return true;
		}

		final Predicate<EditorTarget> matcher = convertInputMatcher(selectedFile, selectedProject, targetBpmnFile);
		final List<DirtyEditor> dirtyEditors = findDirtyEditors(
				pages,
				matcher,
				DirtyBpmnEditorSaver::lookupWorkspaceFile,
				DirtyBpmnEditorSaver::lookupFilesForLocationUri);
		return saveMatchingEditors(
				dirtyEditors,
				labels -> confirmSave(shell, DIALOG_TITLE, ACTION_VERB, labels),
				error -> MessageDialog.openError(shell, DIALOG_TITLE, error));
	}

	/**
	 * Paths are normalized once here, so the per-editor test is a plain equals or startsWith.
	 * Rules are tried in order: same selected file, disk path equal to the target, then, if a
	 * project is given, any .bpmn or .bpmn2 file in it by membership or by location. Example: root
	 * /ws/proj matches /ws/proj/models/order.bpmn even with no workspace file, but not
	 * /ws/proj2/x.bpmn, because Path.startsWith compares whole name elements.
	 */
	static Predicate<EditorTarget> convertInputMatcher(final IFile selectedFile,
			final IProject selectedProject,
			final Path targetBpmnFile) {
		final Path normalizedTarget = targetBpmnFile == null
				? null
				: targetBpmnFile.toAbsolutePath().normalize();
		final Path projectRoot = selectedProject == null || selectedProject.getLocation() == null
				? null
				: selectedProject.getLocation().toFile().toPath().toAbsolutePath().normalize();

		return target -> {
			if (target == null) {
				return false;
			}
			if (selectedFile != null && selectedFile.equals(target.workspaceFile())) {
				return true;
			}
			final Path diskPath = target.diskPath();
			if (normalizedTarget != null && diskPath != null && diskPath.equals(normalizedTarget)) {
				return true;
			}
			if (selectedProject != null) {
				final IFile workspaceFile = target.workspaceFile();
				if (workspaceFile != null
						&& selectedProject.equals(workspaceFile.getProject())
						&& isBpmnFileName(workspaceFile.getName())) {
					return true;
				}
				if (projectRoot != null && diskPath != null && diskPath.startsWith(projectRoot)) {
					final Path fileName = diskPath.getFileName();
					if (fileName != null && isBpmnFileName(fileName.toString())) {
						return true;
					}
				}
			}
			return false;
		};
	}

	/**
	 * Locale.ROOT keeps lowercasing independent of the user's locale; "Order.BPMN2" becomes
	 * "order.bpmn2" and matches, while "a.bpmnx" and blank names do not.
	 */
	static boolean isBpmnFileName(final String fileName) {
		if (fileName == null || fileName.isBlank()) {
			return false;
		}
		final String lower = fileName.toLowerCase(Locale.ROOT);
		return lower.endsWith(".bpmn2") || lower.endsWith(".bpmn");
	}

	/**
	 * The identity set ensures an editor part reported by more than one page is resolved and
	 * listed once, paired with the first page that reported it. Parts no longer dirty are skipped.
	 * The result is immutable and sorted by label.
	 */
	static List<DirtyEditor> findDirtyEditors(final List<IWorkbenchPage> pages,
			final Predicate<EditorTarget> matcher,
			final Function<String, IFile> workspaceFileLookup,
			final Function<URI, IFile[]> locationLookup) {
		if (pages == null || pages.isEmpty() || matcher == null) {
			return List.of();
		}

		final Set<IEditorPart> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		final List<DirtyEditor> matches = new ArrayList<>();
		for (final IWorkbenchPage page : pages) {
			if (page == null) {
				continue;
			}
			final IEditorPart[] dirty = page.getDirtyEditors();
			if (dirty == null) {
				continue;
			}
			for (final IEditorPart editor : dirty) {
				if (editor == null || !editor.isDirty() || !seen.add(editor)) {
					continue;
				}
				final EditorTarget target = resolveEditorTarget(editor, workspaceFileLookup, locationLookup);
				if (matcher.test(target)) {
					matches.add(new DirtyEditor(page, editor, target));
				}
			}
		}
		// Case-insensitive sort gives the dialog a stable order, e.g. "proj/a.bpmn" before
		// "proj/B.bpmn".
		matches.sort(Comparator.comparing(entry -> entry.target().label().toLowerCase(Locale.ROOT)));
		return List.copyOf(matches);
	}

	/**
	 * The confirmer is asked once; declining returns false with nothing saved. A save counts as
	 * failed when saveEditor returns false, throws a RuntimeException (logged), or leaves the
	 * editor dirty. Failed labels are deduplicated in order and reported in one message.
	 */
	static boolean saveMatchingEditors(final List<DirtyEditor> dirtyEditors,
			final Predicate<List<String>> confirmer,
			final Consumer<String> errorReporter) {
		if (dirtyEditors == null || dirtyEditors.isEmpty()) {
			return true;
		}

		// Two editors on the same file share a label, so the dialog lists it once.
		final List<String> labels = distinctLabels(dirtyEditors);
		if (!confirmer.test(labels)) {
			return false;
		}

		final List<String> failedLabels = new ArrayList<>();
		for (final DirtyEditor entry : dirtyEditors) {
			final IEditorPart editor = entry.editor();
			// An editor already clean by this point needs no save and is not counted as a failure.
			if (!editor.isDirty()) {
				continue;
			}
			boolean saved = false;
			try {
				// Passing false asks the page to save without its own prompt, since the user has
				// already confirmed.
				saved = entry.page().saveEditor(editor, false);
			} catch (final RuntimeException ex) {
				LOGGER.log(Level.WARNING, "Failed to save editor " + entry.target().label(), ex);
			}
			if (!saved || editor.isDirty()) {
				failedLabels.add(entry.target().label());
			}
		}
		if (!failedLabels.isEmpty()) {
			final List<String> distinctFailed = new ArrayList<>(new LinkedHashSet<>(failedLabels));
			errorReporter.accept(formatFailureMessage(ACTION_VERB, distinctFailed));
			return false;
		}
		return true;
	}

	/**
	 * Sources are tried in priority order, each only while earlier ones found nothing: file editor
	 * input, reflective modeler file, model URI, IFile or IResource adapters, then URI editor
	 * input. A missing disk path is finally derived from the workspace file's location, and the
	 * label comes from whatever was found.
	 */
	static EditorTarget resolveEditorTarget(final IEditorPart editor,
			final Function<String, IFile> workspaceFileLookup,
			final Function<URI, IFile[]> locationLookup) {
		if (editor == null) {
			return new EditorTarget(null, null, "Untitled editor");
		}
		final IEditorInput input = editor.getEditorInput();
		IFile workspaceFile = null;
		Path diskPath = null;

		if (input instanceof IFileEditorInput fileInput) {
			workspaceFile = fileInput.getFile();
		}
		if (workspaceFile == null) {
			workspaceFile = resolveBpmnModelerFile(editor);
		}
		if (workspaceFile == null && input != null) {
			final ModelUriResult uriResult = resolveModelUri(input, workspaceFileLookup, locationLookup);
			workspaceFile = uriResult.workspaceFile();
			diskPath = uriResult.diskPath();
		}
		// Adapters are reached only when the model-URI step produced neither a file nor a path.
		if (workspaceFile == null && diskPath == null && input != null) {
			workspaceFile = Adapters.adapt(input, IFile.class);
			if (workspaceFile == null) {
				final IResource resource = Adapters.adapt(input, IResource.class);
				if (resource instanceof IFile adaptedFile) {
					workspaceFile = adaptedFile;
				}
			}
		}
		// For a file URI the disk path is set even when no workspace file maps to it, so files
		// outside the workspace can still match the target path. Path.of(URI) rejects some file
		// URIs with IllegalArgumentException, which is logged and ignored.
		if (workspaceFile == null && diskPath == null && input instanceof IURIEditorInput uriInput) {
			final URI uri = uriInput.getURI();
			if (uri != null) {
				workspaceFile = firstWorkspaceFile(locationLookup, uri);
				if ("file".equalsIgnoreCase(uri.getScheme())) {
					try {
						diskPath = Path.of(uri).toAbsolutePath().normalize();
					} catch (final IllegalArgumentException ex) {
						LOGGER.log(Level.FINE, "Ignoring non-path URI from editor input: " + uri, ex);
					}
				}
			}
		}
		// getLocation can return null; then diskPath stays null and matching relies on the
		// workspace file alone.
		if (diskPath == null && workspaceFile != null) {
			final IPath location = workspaceFile.getLocation();
			if (location != null) {
				diskPath = location.toFile().toPath().toAbsolutePath().normalize();
			}
		}

		return new EditorTarget(workspaceFile, diskPath, formatLabel(workspaceFile, diskPath, editor));
	}

	/**
	 * Example: labels ["p/a.bpmn", "p/b.bpmn"] with "converting" give "The following files have
	 * unsaved changes:", a blank line, one "- " line per label, a blank line, then "Save them
	 * before converting?".
	 */
	static String formatConfirmMessage(final String actionVerb, final List<String> labels) {
		final StringBuilder message = new StringBuilder();
		if (labels.size() == 1) {
			message.append("The following file has unsaved changes:\n\n");
		} else {
			message.append("The following files have unsaved changes:\n\n");
		}
		for (final String label : labels) {
			message.append("- ").append(label).append('\n');
		}
		message.append('\n');
		if (labels.size() == 1) {
			message.append("Save it before ").append(actionVerb).append('?');
		} else {
			message.append("Save them before ").append(actionVerb).append('?');
		}
		return message.toString();
	}

	/**
	 * Same layout as the confirm message; one failed label ends with "Save it manually and try
	 * again.", several with "them".
	 */
	static String formatFailureMessage(final String actionVerb, final List<String> failedLabels) {
		final StringBuilder message = new StringBuilder();
		if (failedLabels.size() == 1) {
			message.append("Could not save the following file before ").append(actionVerb).append(":\n\n");
		} else {
			message.append("Could not save the following files before ").append(actionVerb).append(":\n\n");
		}
		for (final String label : failedLabels) {
			message.append("- ").append(label).append('\n');
		}
		message.append("\nSave ");
		message.append(failedLabels.size() == 1 ? "it" : "them");
		message.append(" manually and try again.");
		return message.toString();
	}

	/**
	 * Index 0 is both the save button and the default; any other return, including Cancel, yields
	 * false.
	 */
	private static boolean confirmSave(final Shell shell,
			final String title,
			final String actionVerb,
			final List<String> labels) {
		final String saveButton = labels.size() == 1 ? "Save" : "Save All";
		final MessageDialog dialog = new MessageDialog(
				shell,
				title,
				null,
				formatConfirmMessage(actionVerb, labels),
				MessageDialog.QUESTION,
				new String[] {saveButton, IDialogConstants.CANCEL_LABEL},
				0);
		return dialog.open() == 0;
	}

	/**
	 * LinkedHashSet keeps first-seen order, which is the sorted order produced by
	 * findDirtyEditors.
	 */
	private static List<String> distinctLabels(final List<DirtyEditor> dirtyEditors) {
		final Set<String> unique = new LinkedHashSet<>();
		for (final DirtyEditor entry : dirtyEditors) {
			unique.add(entry.target().label());
		}
		return List.copyOf(unique);
	}

	/**
	 * When the workbench is not running, the empty list makes saveBeforeConvert return true
	 * without checks.
	 */
	private static List<IWorkbenchPage> openWorkbenchPages() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return List.of();
		}
		final IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		if (windows == null || windows.length == 0) {
			return List.of();
		}
		final List<IWorkbenchPage> pages = new ArrayList<>();
		for (final IWorkbenchWindow window : windows) {
			if (window == null) {
				continue;
			}
			final IWorkbenchPage[] windowPages = window.getPages();
			if (windowPages != null) {
				Collections.addAll(pages, windowPages);
			}
		}
		return pages;
	}

	/**
	 * Asks the editor for getModelFile, else for getDesignEditor and then its getModelFile; a
	 * missing method or a non-IFile result gives null.
	 */
	private static IFile resolveBpmnModelerFile(final IEditorPart editor) {
		final Object directFile = invokeNoArg(editor, "getModelFile");
		if (directFile instanceof IFile file) {
			return file;
		}

		final Object designEditor = invokeNoArg(editor, "getDesignEditor");
		if (designEditor != null) {
			final Object designFile = invokeNoArg(designEditor, "getModelFile");
			if (designFile instanceof IFile designModelFile) {
				return designModelFile;
			}
		}
		return null;
	}

	/**
	 * The fragment is dropped when trimFragment exists. toPlatformString(true) resolves a
	 * workspace file through the lookup; toFileString gives the disk path. If the platform lookup
	 * found nothing, the disk path is mapped back to a workspace file by location. An invalid path
	 * string is logged and leaves diskPath null.
	 */
	private static ModelUriResult resolveModelUri(final IEditorInput input,
			final Function<String, IFile> workspaceFileLookup,
			final Function<URI, IFile[]> locationLookup) {
		final Object modelUri = invokeNoArg(input, "getModelUri");
		if (modelUri == null) {
			return new ModelUriResult(null, null);
		}

		final Object trimmed = invokeNoArg(modelUri, "trimFragment");
		final Object effectiveUri = trimmed != null ? trimmed : modelUri;

		IFile workspaceFile = null;
		// boolean.class is needed to find a primitive parameter; Method.invoke unboxes
		// Boolean.TRUE.
		final Object platformObj = invokeSingleArg(effectiveUri, "toPlatformString", boolean.class, Boolean.TRUE);
		if (platformObj instanceof String platformPath && !platformPath.isBlank() && workspaceFileLookup != null) {
			workspaceFile = workspaceFileLookup.apply(platformPath);
		}

		Path diskPath = null;
		final Object fileStringObj = invokeNoArg(effectiveUri, "toFileString");
		if (fileStringObj instanceof String fileString && !fileString.isBlank()) {
			try {
				diskPath = Path.of(fileString).toAbsolutePath().normalize();
				if (workspaceFile == null) {
					workspaceFile = firstWorkspaceFile(locationLookup, diskPath.toUri());
				}
			} catch (final InvalidPathException ex) {
				LOGGER.log(Level.FINE, "Ignoring invalid model URI file path: " + fileString, ex);
			}
		}

		return new ModelUriResult(workspaceFile, diskPath);
	}

	/**
	 * When several workspace files share the location, the first one returned is used.
	 */
	private static IFile firstWorkspaceFile(final Function<URI, IFile[]> locationLookup,
			final URI uri) {
		if (locationLookup == null || uri == null) {
			return null;
		}
		final IFile[] files = locationLookup.apply(uri);
		if (files != null && files.length > 0) {
			return files[0];
		}
		return null;
	}

	/**
	 * Getting a file from the root needs at least a project and a name: "/proj" has one segment
	 * and gives null, "/proj/order.bpmn" has two. If the workspace is unavailable, the exception
	 * is logged and null returned.
	 */
	private static IFile lookupWorkspaceFile(final String platformPath) {
		if (platformPath == null || platformPath.isBlank()) {
			return null;
		}
		final IPath path = org.eclipse.core.runtime.Path.fromPortableString(platformPath);
		if (path.segmentCount() < 2) {
			return null;
		}
		try {
			return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
		} catch (final IllegalStateException ex) {
			LOGGER.log(Level.FINE, "Workspace unavailable while resolving " + platformPath, ex);
			return null;
		}
	}

	/**
	 * Never returns null; a null URI or an unavailable workspace gives an empty array.
	 */
	private static IFile[] lookupFilesForLocationUri(final URI uri) {
		if (uri == null) {
			return new IFile[0];
		}
		try {
			return ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(uri);
		} catch (final IllegalStateException ex) {
			LOGGER.log(Level.FINE, "Workspace unavailable while resolving URI " + uri, ex);
			return new IFile[0];
		}
	}

	/**
	 * Priority: workspace path without its leading slash ("/proj/models/order.bpmn" becomes
	 * "proj/models/order.bpmn"), then disk path, then editor title, then "Untitled editor". editor
	 * is non-null here because resolveEditorTarget returns early for null.
	 */
	private static String formatLabel(final IFile workspaceFile,
			final Path diskPath,
			final IEditorPart editor) {
		if (workspaceFile != null && workspaceFile.getFullPath() != null) {
			final String portable = workspaceFile.getFullPath().toPortableString();
			return portable.startsWith("/") ? portable.substring(1) : portable;
		}
		if (diskPath != null) {
			return diskPath.toString();
		}
		final String title = editor.getTitle();
		return title == null || title.isBlank() ? "Untitled editor" : title;
	}

	/**
	 * A null target, an absent method, or an access or invocation exception all give null, so
	 * callers treat every failure as "not available".
	 */
	private static Object invokeNoArg(final Object target, final String methodName) {
		if (target == null) {
			return null;
		}
		final Method method = findPublicMethod(target.getClass(), methodName);
		if (method == null) {
			return null;
		}
		try {
			return method.invoke(target);
		} catch (final IllegalAccessException | InvocationTargetException e) {
			return null;
		}
	}

	private static Object invokeSingleArg(final Object target,
			final String methodName,
			final Class<?> paramType,
			final Object arg) {
		if (target == null) {
			return null;
		}
		final Method method = findPublicMethod(target.getClass(), methodName, paramType);
		if (method == null) {
			return null;
		}
		try {
			return method.invoke(target, arg);
		} catch (final IllegalAccessException | InvocationTargetException e) {
			return null;
		}
	}

	/**
	 * getMethod is called only on public classes, because a Method looked up through a non-public
	 * class can fail with IllegalAccessException on invoke. Otherwise the search goes through each
	 * class's interfaces, so a private implementation of a public interface resolves through the
	 * interface.
	 */
	private static Method findPublicMethod(final Class<?> type, final String methodName, final Class<?>... paramTypes) {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			if (Modifier.isPublic(current.getModifiers())) {
				try {
					return current.getMethod(methodName, paramTypes);
				} catch (final NoSuchMethodException ignored) {
					// Keep scanning for an accessible declaring type.
				}
			}
			for (final Class<?> iface : current.getInterfaces()) {
				final Method method = findPublicInterfaceMethod(iface, methodName, paramTypes);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first over superinterfaces; the first public interface declaring the method wins.
	 */
	private static Method findPublicInterfaceMethod(final Class<?> iface,
			final String methodName,
			final Class<?>... paramTypes) {
		if (Modifier.isPublic(iface.getModifiers())) {
			try {
				return iface.getMethod(methodName, paramTypes);
			} catch (final NoSuchMethodException ignored) {
				// Continue searching super-interfaces.
			}
		}
		for (final Class<?> superIface : iface.getInterfaces()) {
			final Method method = findPublicInterfaceMethod(superIface, methodName, paramTypes);
			if (method != null) {
				return method;
			}
		}
		return null;
	}
}
