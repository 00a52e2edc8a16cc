/*
 * Keeps a list of blocked-sender email ids in an XML file under the plugin's state location, so
 * the list can be picked up later. One lazily created instance owns the file and a
 * DocumentBuilder. Saving reads any ids already in the file, adds the new ones not yet present and
 * rewrites the whole file as an XMLMemento; reading returns the ids and then deletes the file.
 * Both methods are synchronized on the instance, so a save and a read through it never overlap.
 * Their failures are logged, not thrown.
 */
package com.ibm.notes.protector.util;

import com.ibm.notes.protector.ProtectorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class ProtectorLocalStoreManager {

	private static ProtectorLocalStoreManager _instance = null;

	private static final Logger _logger = Logger.getLogger(ProtectorLocalStoreManager.class.getName(),
			"com.ibm.notes.protector.protectormsgs");

	private final String ROOT_ELEMENT = "PROTECTOR_BLOCK_SENDER_LIST";

	/**
	 * Selects each text node directly under an emailId child of the root, so a file with two
	 * emailId elements yields two nodes.
	 */
	private final String XPATH_EXPRESSION = "/"+ROOT_ELEMENT+"/emailId/text()";
	
	private final String MEMENTO_FILE_SUFFIX = "_memento.xml";

	private final String PROTECTOR_FILE_NAME = "offline_protector_blocklist";

	/**
	 * Evaluated while the instance is built, before the constructor body runs, so
	 * ProtectorPlugin.getDefault() is first called when getInstance creates the instance.
	 */
	private final String PLUGIN_STATE_LOCATION = ProtectorPlugin.getDefault().getStateLocation().toFile().getPath();

	/**
	 * Shared by both methods; their synchronization keeps it from being used by two threads at
	 * once, as a DocumentBuilder is not meant for concurrent use.
	 */
	private DocumentBuilder db = null;

	/**
	 * Resolves to offline_protector_blocklist_memento.xml inside the plugin state directory.
	 */
	private File stateFile = null;

	private ProtectorLocalStoreManager() {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The store never contains a DTD, so entity expansion is not needed
		dbf.setExpandEntityReferences(false);
		try {
			// With DOCTYPE rejected, a file that has one fails to parse with SAXException; if the
			// parser lacks the feature, a warning is logged and parsing goes on without it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			if (_logger.isLoggable(Level.WARNING)) {
				_logger.log(Level.WARNING, "Could not disallow DOCTYPE declarations. " + e);
			}
		}
		stateFile = new File(PLUGIN_STATE_LOCATION,PROTECTOR_FILE_NAME + MEMENTO_FILE_SUFFIX);
		try {
			db = dbf.newDocumentBuilder();

		} catch (ParserConfigurationException e) {
			if (_logger.isLoggable(Level.WARNING)) {
				_logger.log(Level.WARNING, "Inside constructor of ProtectorLocalStoreManager. Exception creating document builder. " + e);
			}
		}

	}

	public static ProtectorLocalStoreManager getInstance() {
		// The null check and the creation run under one class lock, so two first callers cannot
		// both construct an instance.
		synchronized (ProtectorLocalStoreManager.class) {
			if (_instance == null) {
				_instance = new ProtectorLocalStoreManager();
			}
		}
		return _instance;
	}

	/**
	 * Persists newEmailIdList in local store after merging it with any
	 * previously existing list
	 * 
	 * @param newEmailIdList
	 */
	public synchronized void saveEmailIdListInLocalStore(ArrayList<String> newEmailIdList) {

		if(_logger.isLoggable(Level.FINE)){
			_logger.log(Level.FINE, "Saving EmailId list for block Senders in local store ");
		}

		try {
			ArrayList<String> existingEmailIdList = new ArrayList<String>();

			if (stateFile.exists()) {

				// A list was saved earlier; read it so it can be merged
				// with the one being saved now
				XPathFactory xpFactory = XPathFactory.newInstance();
				XPath xPath = xpFactory.newXPath();
				XPathExpression xPathExp = xPath.compile(XPATH_EXPRESSION);
				
				Document doc = null;
				try {
					doc = db.parse(stateFile);
				} catch (SAXException e) {
					// A corrupt or truncated file holds no readable ids; it is replaced by the new list.
					_logger.log(Level.WARNING, "Failed to read the list in local store, it is replaced. " + e.getMessage(), e);
					doc = db.newDocument();
				}
				// On a fresh empty document the expression finds nothing, leaving
				// existingEmailIdList empty.
				NodeList nl = (NodeList) xPathExp.evaluate(doc, XPathConstants.NODESET);

				for (int i = 0; i < nl.getLength(); i++) {
					Text t = (Text) nl.item(i);
					String data = t.getNodeValue();
					// Stored ids are trimmed while new ids are added as given, so getUpdatedList
					// compares trimmed stored ids with untrimmed new ones.
					if (data != null) {
						existingEmailIdList.add(data.trim());

					}
				}

			}

			// A new document is built on every save, so the file is rewritten in full and not
			// appended to.
			Document doc = db.newDocument();
			Element rootElement = doc.createElement(ROOT_ELEMENT);
			XMLMemento rootMemento = new XMLMemento(doc, rootElement);

			// Now you have the pre existing EmailIds list stored in
			// existingEmailIdList
			ArrayList<String> finalList = this.getUpdatedList(existingEmailIdList, newEmailIdList);

			// now have merged list in "finalList"
			for (String emailId : finalList) {
				IMemento emailIdMem = rootMemento.createChild("emailId");
				emailIdMem.putTextData(emailId);
			}

			// Overwrites the file as UTF-8; the finally block closes the writer even when saving
			// fails.
			Writer writer = new OutputStreamWriter(new FileOutputStream(stateFile), "UTF-8");
			try {
				rootMemento.save(writer);
			} finally {
				writer.close();
			}

			if(_logger.isLoggable(Level.INFO)){
				_logger.log(Level.INFO, "Saved emailId list in the local store. ");
			}

		} catch (IllegalStateException e) {
			// Errors are only logged, so the caller cannot tell whether the list was saved.
			_logger.log(Level.SEVERE, "Failed to save list in local store. " + e.getMessage(), e);
		} catch (IOException e) {
			_logger.log(Level.SEVERE, "Failed to save list in local store. " + e.getMessage(), e);
		} catch (XPathExpressionException e) {
			_logger.log(Level.SEVERE, "Failed to save list in local store. " + e.getMessage(), e);
		}

	}

	public synchronized ArrayList<String> getEmailIdListFromLocalStore() {

		if(_logger.isLoggable(Level.FINE)){
			_logger.log(Level.FINE, "Entered method getEmailIdListFromLocalStore");
		}
			
		// Stays null when the file is missing, holds no ids or cannot be read, so callers receive
		// null and not an empty list.
		ArrayList<String> propList = null;

		try {
			// Reading consumes the store: after a successful read the file is deleted, so a second
			// call returns null until something is saved again.
			if (stateFile.exists()) {
				// A parse failure throws before the delete below, so an unreadable file stays
				// until the next save replaces it.
				Document doc = db.parse(stateFile);

				XPathFactory xpFactory = XPathFactory.newInstance();
				XPath xPath = xpFactory.newXPath();
				XPathExpression xPathExp = xPath.compile(XPATH_EXPRESSION);
				NodeList nl = (NodeList) xPathExp.evaluate(doc, XPathConstants.NODESET);

				if (nl.getLength() > 0) {
					propList = new ArrayList<String>();
				}

				for (int i = 0; i < nl.getLength(); i++) {
					Text t = (Text) nl.item(i);
					String data = t.getNodeValue();
					if (data != null) {
					
							propList.add(data.trim());
						}
					}
				
				// Delete the File from Local Store once successfully retrieved
				stateFile.delete();

			}

		} catch (SAXException e) {
			_logger.log(Level.WARNING, "Failed to retrieve List from Local Store. " + e.getMessage(), e);
		} catch (IOException e) {
			_logger.log(Level.WARNING, "Failed to retrieve List from Local Store. " + e.getMessage(), e);
		} catch (XPathExpressionException e) {
			_logger.log(Level.WARNING, "Failed to retrieve List from Local Store. " + e.getMessage(), e);
		}

		return propList;
	}

	/**
	 * Appends each new id not already present to existingList itself and returns that same list,
	 * using exact string equality; duplicates already in the file are kept. For example, existing
	 * [a, b] and new [b, c] give [a, b, c], and a null new list returns the existing list
	 * unchanged.
	 */
	private ArrayList<String> getUpdatedList(ArrayList<String> existingList, ArrayList<String> newEmailIdList) {

		ArrayList<String> finalList = existingList;
		
		if (newEmailIdList != null) {
			for (String emailId : newEmailIdList) {
				if (!finalList.contains(emailId)) {
					finalList.add(emailId);
				}

			}
			return finalList;
		}
		return finalList;
	}
}
