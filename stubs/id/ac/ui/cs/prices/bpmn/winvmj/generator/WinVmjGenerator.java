/*
 * STAND-IN for the BPMN-to-WinVMJ code generator, which is outside code that cannot be had here.
 * It is not the real generator: it reads the BPMN 2.0 XML with the JDK's parser and writes, for
 * each process, one module folder named from the process holding a module-info.java and one class
 * with a method per task of that process, named from the task. A file that is not BPMN XML, or
 * that holds no process, fails with a GenerationException.
 */
package id.ac.ui.cs.prices.bpmn.winvmj.generator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class WinVmjGenerator {

    public static final String BPMN_NAMESPACE = "http://www.omg.org/spec/BPMN/20100524/MODEL";

    /**
     * A failure the generator reports about its input.
     */
    public static final class GenerationException extends Exception {
        private static final long serialVersionUID = 1L;

        public GenerationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private WinVmjGenerator() {
    }

    /**
     * Generates the WinVMJ modules of every process in the BPMN file into the output folder.
     */
    public static void generate(Path bpmnFile, Path outputFolder) throws GenerationException, IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(bpmnFile.toFile());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new GenerationException(bpmnFile.getFileName() + " is not a BPMN model: " + e.getMessage(), e);
        }
        Element root = document.getDocumentElement();
        if (!BPMN_NAMESPACE.equals(root.getNamespaceURI()) || !"definitions".equals(root.getLocalName())) {
            throw new GenerationException(bpmnFile.getFileName() + " is not a BPMN model: its root element is "
                    + root.getTagName() + ", not BPMN 2.0 definitions", null);
        }
        NodeList processes = root.getElementsByTagNameNS(BPMN_NAMESPACE, "process");
        if (processes.getLength() == 0) {
            throw new GenerationException(bpmnFile.getFileName() + " holds no BPMN process", null);
        }
        for (int i = 0; i < processes.getLength(); i++) {
            writeModule((Element) processes.item(i), outputFolder);
        }
    }

    private static void writeModule(Element process, Path outputFolder) throws IOException {
        String processName = nameOf(process);
        String moduleName = String.join(".", words(processName)).toLowerCase(Locale.ROOT);
        String className = identifier(processName, true);
        Set<String> methods = new LinkedHashSet<>();
        NodeList elements = process.getElementsByTagNameNS(BPMN_NAMESPACE, "*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            String kind = element.getLocalName();
            if ("task".equals(kind) || kind.endsWith("Task")) {
                String method = identifier(nameOf(element), false);
                String unique = method;
                for (int n = 2; !methods.add(unique); n++) {
                    unique = method + n;
                }
            }
        }

        Path module = outputFolder.resolve(moduleName);
        Path packageFolder = module.resolve(moduleName.replace('.', '/'));
        Files.createDirectories(packageFolder);
        Files.writeString(module.resolve("module-info.java"),
                "module " + moduleName + " {\n    exports " + moduleName + ";\n}\n");
        StringBuilder source = new StringBuilder("package " + moduleName + ";\n\n")
                .append("// Generated from BPMN process \"").append(processName).append("\".\n")
                .append("public class ").append(className).append(" {\n");
        for (String method : methods) {
            source.append("\n    public void ").append(method).append("() {\n    }\n");
        }
        Files.writeString(packageFolder.resolve(className + ".java"), source.append("}\n").toString());
    }

    private static String nameOf(Element element) {
        String name = element.getAttribute("name").strip();
        return name.isEmpty() ? element.getAttribute("id") : name;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.split("[^A-Za-z0-9]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        if (words.isEmpty() || Character.isDigit(words.get(0).charAt(0))) {
            words.add(0, "process");
        }
        return words;
    }

    private static String identifier(String text, boolean capitalFirst) {
        StringBuilder result = new StringBuilder();
        for (String word : words(text)) {
            boolean capital = capitalFirst || result.length() > 0;
            result.append(capital ? Character.toUpperCase(word.charAt(0)) : Character.toLowerCase(word.charAt(0)))
                    .append(word.substring(1));
        }
        return result.toString();
    }
}
