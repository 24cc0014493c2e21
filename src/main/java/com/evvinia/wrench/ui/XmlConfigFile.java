package com.evvinia.wrench.ui;

import com.evvinia.domain.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlConfigFile {

    private final String filePath;

    public XmlConfigFile(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Any existing .bak file is overwritten. Returns the backup path.
     */
    public String backupFile() {
        try {
            Path path = Paths.get(filePath);
            Files.copy(path, Paths.get(filePath + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            return filePath + ".bak";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void save(Configuration config, boolean removeEmpty) {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File(filePath));

            // Only the first Application element is used; if none exists, findChildNode would fail
            // on null.
            Node application = doc.getElementsByTagName("Application").item(0);
            Node propertiesNode = findChildNode("Properties", application);

            if (propertiesNode == null) {
                throw new RuntimeException("Could not find 'Properties' node under 'Application' in config xml");
            }

            Set existingKeys = new HashSet();
            Set removeThese = new HashSet();

            // Matching nodes are collected first and removed after the loop, because removing
            // during the live child list walk would skip siblings.
            for (int i = 0; i < propertiesNode.getChildNodes().getLength(); i++) {
                Node node = propertiesNode.getChildNodes().item(i);
                if (node.getNodeName().equals("Property")) {
                    Node nameNode = findChildNode("Name", node);
                    Node valueNode = findChildNode("Value", node);
                    if (nameNode != null) {
                        String name = nameNode.getTextContent();
                        // Only properties with the wrench. prefix and a Value child are touched.
                        if (name.startsWith("wrench.") && valueNode != null) {
                            String currentValue = config.getConfigValue(name);
                            // Keys that already exist are updated in place and recorded so they
                            // are not appended again.
                            if (currentValue != null) {
                                valueNode.setTextContent(currentValue);
                                existingKeys.add(name);
                            } else {
                                String existingValue = valueNode.getTextContent();
                                String defaultValue = config.getDefaultValueAsString(name);
                                // A wrench key without a current value is dropped when it has no
                                // default or its stored value differs from that default.
                                if ( defaultValue == null || !defaultValue.equals(existingValue)) {
                                    removeThese.add(node);
                                }
                            }
                        }
                    }
                }
            }

            for (Node node : (Set<Node>) removeThese) {
                propertiesNode.removeChild(node);
            }


            for (String key : (List<String>) config.getConfigKeys()) {
                if (existingKeys.contains(key)) {
                    continue;
                }
                String value = config.getConfigValue(key);
                // Null values are never written. Empty values are skipped only when removeEmpty is
                // set.
                if (value == null || (value.isEmpty() && removeEmpty)) {
                    continue;
                }

                // This whitespace node keeps the new Property on its own indented line.
                propertiesNode.appendChild(doc.createTextNode("\n\t\t\t"));

                Element propertyNode = doc.createElement("Property");
                propertiesNode.appendChild(propertyNode);

                Element name = doc.createElement("Name");
                Element val = doc.createElement("Value");

                propertyNode.appendChild(name);
                propertyNode.appendChild(val);

                name.setTextContent(key);
                val.setTextContent(value);
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(filePath));
            transformer.transform(source, result);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Returns the first direct child with the given name, or null.
     */
    private Node findChildNode(String name, Node node) {
        if (node.getChildNodes() != null) {
            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                if (node.getChildNodes().item(i).getNodeName().equals(name)) {
                    return node.getChildNodes().item(i);
                }
            }
        }
        return null;
    }
}
