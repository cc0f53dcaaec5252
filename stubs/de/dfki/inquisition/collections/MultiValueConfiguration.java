/*
 * Stand-in for the de.dfki.inquisition library, which no registry serves: only the members the
 * platform calls. Several values per key, each a String or a nested MultiValueConfiguration, kept
 * in the order added; the file form is XML, written and read with the JDK's XML packages.
 */
package de.dfki.inquisition.collections;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MultiValueConfiguration {
	LinkedHashMap<String, List<Object>> m_hsKey2Values = new LinkedHashMap<String, List<Object>>();

	public void add(String strKey, String strValue) {
		addValue(strKey, strValue);
	}

	public void add(String strKey, MultiValueConfiguration value) {
		addValue(strKey, value);
	}

	public boolean containsKey(String strKey) {
		return m_hsKey2Values.containsKey(strKey);
	}

	public List<MultiValueConfiguration> getAllAsConfiguration(String strKey) {
		List<MultiValueConfiguration> lConfigurations = new ArrayList<MultiValueConfiguration>();
		for(Object value : m_hsKey2Values.getOrDefault(strKey, new ArrayList<Object>()))
			if(value instanceof MultiValueConfiguration) lConfigurations.add((MultiValueConfiguration)value);
		return lConfigurations;
	}

	public MultiValueConfiguration getUniqueAsConfiguration(String strKey) {
		return (MultiValueConfiguration)getUnique(strKey);
	}

	public String getUniqueAsString(String strKey) {
		return (String)getUnique(strKey);
	}

	public void loadFromFile(String strPath) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(strPath)).getDocumentElement();
		read(root);
	}

	public void storeInFile(String strPath) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		document.appendChild(write(document, document.createElement("configuration")));
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(new File(strPath)));
	}

	void addValue(String strKey, Object value) {
		m_hsKey2Values.computeIfAbsent(strKey, k -> new ArrayList<Object>()).add(value);
	}

	Object getUnique(String strKey) {
		List<Object> lValues = m_hsKey2Values.get(strKey);
		return lValues == null ? null : lValues.get(0);
	}

	void read(Element element) {
		for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if(!(child instanceof Element)) continue;
			Element childElement = (Element)child;
			String strKey = childElement.getAttribute("key");
			if(childElement.getTagName().equals("value")) {
				add(strKey, childElement.getTextContent());
			} else {
				MultiValueConfiguration configuration = new MultiValueConfiguration();
				configuration.read(childElement);
				add(strKey, configuration);
			}
		}
	}

	Element write(Document document, Element element) {
		for(Map.Entry<String, List<Object>> entry : m_hsKey2Values.entrySet()) {
			for(Object value : entry.getValue()) {
				Element child;
				if(value instanceof MultiValueConfiguration) {
					child = ((MultiValueConfiguration)value).write(document, document.createElement("configuration"));
				} else {
					child = document.createElement("value");
					child.setTextContent((String)value);
				}
				child.setAttribute("key", entry.getKey());
				element.appendChild(child);
			}
		}
		return element;
	}
}
