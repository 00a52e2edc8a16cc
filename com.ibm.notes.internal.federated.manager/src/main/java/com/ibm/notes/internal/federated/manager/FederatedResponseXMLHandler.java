/*
 * Turns an XML response, given as a string or as bytes decoded as UTF-8, into a DOM and reads its
 * settings. Each constructor trims text outside the first '<' and last '>' and parses the rest
 * into root, the document element, and every getter only reads root afterwards. Attribute getters
 * look for the first child element of root named NFLResponse with no namespace and read one
 * attribute from it. The trusted-site and location getters instead walk the first child element of
 * root whatever its name.
 */
package com.ibm.notes.internal.federated.manager;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FederatedResponseXMLHandler
{
  private static final String CLAZZ_NAME = FederatedResponseXMLHandler.class.getName();
  private Logger logger = Logger.getLogger(FederatedResponseXMLHandler.class.getPackage().getName());

    /**
     * Stays null when the input is null or parsing fails. The attribute getters then return null
     * or false, the list getters an empty result.
     */
    Element root = null;
  /**
   * Element and attribute names are matched exactly, case included, against the parsed XML.
   */
  private static final String NFL_RESPONSE = "NFLResponse";
  private static final String ID_UNLOCKED = "IDUnlocked";
  private static final String LOGIN_CANCEL = "LoginCancel";
  private static final String LOCATION_SWITCHED = "SwitchLocation";
  private static final String SSL_CERT_TRUSTED = "SSLCertTrusted";
  private static final String IDP_URL = "IDPurl";
  private static final String IDP_USERNAME = "IDPUserName";
  private static final String CURRENT_LOCATION = "CurrentLocation";
  private static final String NAME = "name";
  private static final String IDFILEPATH = "file";
  private static final String URL = "url";
  
  private static final String TRUSTED_SITES = "TrustedSites";
  private static final String KERBEROS_ENABLED = "IsKerberosEnabled";
  private static final String SSL_ENFORCED = "IsSSLEnforced";
  private static final String SUPPRESS_ERROR_DISPLAY = "SuppressErrorDisplay";
  private static final String LAUNCH_NFL = "LaunchNFL";
  private static final String ROAMED_HERE = "RoamedHere";
  private final String UTF_8_CHARACTER_SET = "UTF-8";
  
  
  /**
   * A null string leaves root null, since standardizeXMLToken passes null through and no parse
   * happens.
   */
  public FederatedResponseXMLHandler(String xmlStr)
  {
    logger.entering(CLAZZ_NAME, "FederatedResponseXMLHandler");
    if (logger.isLoggable(Level.FINEST))
    {
      logger.logp(Level.FINEST, CLAZZ_NAME, "FederatedResponseXMLHandler", xmlStr);
    }
    
    String standardXMLStr = standardizeXMLToken(xmlStr);
    if (standardXMLStr != null)
    {
      buildXMLDom(standardXMLStr);  
    }
    logger.exiting(CLAZZ_NAME, "FederatedResponseXMLHandler");
  }
  
  public FederatedResponseXMLHandler(byte[] byteArray)
  {
    logger.entering(CLAZZ_NAME, "FederatedResponseXMLHandler");
    // A null array returns before any parsing, leaving root null.
    if (byteArray == null)
    {
      logger.logp(Level.FINEST, CLAZZ_NAME, "FederatedResponseXMLHandler", "Null byte array is passed in.");
      return;
    }
    
    String xmlStr = null;
    try
    {
      // try to use UTF-8 standard character set to convert our byte array to String
      xmlStr = new String (byteArray, UTF_8_CHARACTER_SET);
      if (logger.isLoggable(Level.FINEST))
      {
        logger.logp(Level.FINEST, CLAZZ_NAME, "FederatedResponseXMLHandler", "Make UTF-8 version of the xml data:" + xmlStr);
      }
    }
    catch (UnsupportedEncodingException uee)
    {
      // Falls back to the platform default charset if UTF-8 is reported unsupported.
      logger.logp(Level.FINEST, CLAZZ_NAME, "FederatedResponseXMLHandler", "UTF-8 convertion fails so try to use default.");
      xmlStr = new String(byteArray);
    }
    
    String standardXMLStr = standardizeXMLToken(xmlStr);
    if (standardXMLStr != null)
    {
      buildXMLDom(standardXMLStr);  
    }
    logger.exiting(CLAZZ_NAME, "FederatedResponseXMLHandler");
  }
  
  /**
   * This and the next four checks return true only when the attribute reads "true" in any case; a
   * missing element, an empty attribute or any other text gives false.
   */
  public boolean isRoamedHere()
  {
	String roamedHere = this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.ROAMED_HERE);
	if (roamedHere != null && roamedHere.equalsIgnoreCase("true"))
	{
	  return true;
	}
	else
	{
	  return false;
	}
  }
  
  public boolean isUnlockIDSuccess()
  {
    String unlockID = this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.ID_UNLOCKED);
    if (unlockID != null && unlockID.equalsIgnoreCase("true"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  public boolean isLoginCancelled()
  {
    String loginCancelled = this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.LOGIN_CANCEL);
    
    if (loginCancelled != null && loginCancelled.equalsIgnoreCase("true"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  public boolean isSwitchLocationSuccess()
  {
    String switchLocationSuccess = this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.LOCATION_SWITCHED);

    if (switchLocationSuccess != null && switchLocationSuccess.equalsIgnoreCase("true"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  public boolean isSSLCertTrusted()
  {
    String sslCertTrusted = this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.SSL_CERT_TRUSTED);

    if (sslCertTrusted != null && sslCertTrusted.equalsIgnoreCase("true"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Reports whether the response carries an IDUnlocked result at all, not whether it succeeded: a
   * value of "false" still returns true, while an absent or empty attribute returns false.
   */
  public boolean isResponseForUnlockIDSuccess()
  {
    String unlockIDSuccess = this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.ID_UNLOCKED);
    if (unlockIDSuccess == null)
    {
      return false;
    }
    
    if (unlockIDSuccess.length() == 0)
    {
      return false;
    }
    
    if (logger.isLoggable(Level.FINEST))
    {
      logger.logp(Level.FINEST, CLAZZ_NAME, "isResponseForUnlockIDSuccess", "This response is for UnlockID result: " + unlockIDSuccess);
    }
    return true;
  }

  
  /**
   * Example: "xx<r/>yy" becomes "<r/>". A null string is returned as null, and a string lacking
   * either '<' or '>' is returned unchanged.
   */
  private String standardizeXMLToken(String xmlStr)
  {
    String standardizeStr = xmlStr;
   
    //strip any extra text before the first '<' and after the last '>'
    if (xmlStr != null && 
       (xmlStr.indexOf("<")) != -1 && 
       (xmlStr.indexOf(">")) != -1)
    {
      standardizeStr = xmlStr.substring(xmlStr.indexOf("<"), xmlStr.lastIndexOf(">")+1);
    }
    return standardizeStr;
  }
  
  public String getIDPURL()
  {
    return this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.IDP_URL);
  }
  
  /**
   * Takes the text between the first '=' and the next '=' or the end, then cuts it at the first
   * '/'. Example: "CN=user1/O=org1" splits into CN, user1/O and org1, and "user1/O" cuts to
   * "user1". An absent or empty attribute, or a value with nothing after its first '=', gives an
   * empty string.
   */
  public String getIDPUserName()
  {
    String identityToken = this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.IDP_USERNAME);
    
    if (logger.isLoggable(Level.FINEST))
    {
      logger.logp(Level.FINEST, CLAZZ_NAME, "getIDPUserName", "userName get from NFL_RESPONSE: "+ identityToken);
    }
    
    if (identityToken != null && identityToken.length() > 0)
    {
      String[] tokens = identityToken.split("=");
      if (tokens.length > 1) 
      {
        int indexOfSlash = tokens[1].indexOf("/");
        String IDPUserName = indexOfSlash != -1 ? tokens[1].substring(0, indexOfSlash) : tokens[1];
        
        if (logger.isLoggable(Level.FINEST))
        {
          logger.logp(Level.FINEST, CLAZZ_NAME, "getIDPUserName", "get IDP Username: "+ IDPUserName);
        }
        return IDPUserName;
        
      }
    }
    return "";
  }
  
  /**
   * Collects the url attribute of every child element of each TrustedSites element under the first
   * child element of root.
   */
  public List<String> getTrustSites()
  {
  	List<String> trustedSites = new ArrayList<String>();
  	if (root == null)
  	  return trustedSites;
  	Node nflResponseNode = getFirstChildElement(root);
    NodeList nflProperties = nflResponseNode.getChildNodes();
    for (int i=0; i< nflProperties.getLength(); i++)
	{
	  Node nflPro = nflProperties.item(i);
      if((nflPro != null) && (nflPro.getNodeType() == Node.ELEMENT_NODE))
      {
        // Matched by node name, which includes any prefix, so a prefixed TrustedSites element is
        // skipped; each TrustedSites element found adds its sites in document order.
        if (nflPro.getNodeName().equals(FederatedResponseXMLHandler.TRUSTED_SITES))
        {
        	NodeList sites = nflPro.getChildNodes();
        	for(int j=0;j<sites.getLength();j++){
        		if (sites.item(j).getNodeType() != Node.ELEMENT_NODE)
        			continue;
        		Element siteComponent = (Element)sites.item(j);
        		// A site element without a url attribute adds an empty string, since DOM
        		// getAttribute returns "" for an absent attribute.
        		trustedSites.add(siteComponent.getAttribute(URL));
        	}
        }
      }
	}
    return trustedSites;
  	
  }
  
  /**
   * Boolean.parseBoolean accepts "true" in any case and returns false for null, so this and the
   * next three flags are false when root, the element or the attribute is missing.
   */
  public boolean isSSLEnforced()
  {
    return Boolean.parseBoolean(this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.SSL_ENFORCED));
  }
  
  public boolean isKerberosEnabled()
  {
	return Boolean.parseBoolean(this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.KERBEROS_ENABLED));
  }
  
  public boolean isSuppressErrorDisplay()
  {
    return Boolean.parseBoolean(this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.SUPPRESS_ERROR_DISPLAY));
  }
  
  public boolean isNotesCoreAskedToLaunchNFL()
  {
	return Boolean.parseBoolean(this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.LAUNCH_NFL));  
  }
  
  /*
   * Get all locations and their corresponding ID files from the response.
   */
  public Map<String,String> getAllLocationsAndIDFile()
  {
    // A HashMap, so callers get the locations in no particular order.
    Map<String,String> locations = new HashMap<String, String>();
    if (root == null)
      return locations;
    
    Node nflResponseNode = getFirstChildElement(root);
    // The first child element of the response node is taken as the location list. Each child
    // element contributes name to file, and a repeated name keeps the last file.
    Node nflLocationProperties = getFirstChildElement(nflResponseNode);
    if (nflLocationProperties != null)
    {
      NodeList locationNodes = nflLocationProperties.getChildNodes();
      for (int i=0; i< locationNodes.getLength(); i++)
      {
        if (locationNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
          continue;
        Element location = (Element) locationNodes.item(i);
        // Absent name or file attributes are stored as empty strings.
        locations.put(location.getAttribute(FederatedResponseXMLHandler.NAME), 
                        location.getAttribute(FederatedResponseXMLHandler.IDFILEPATH));
      }
      
      return locations;
    }
    return locations;
  }
  
  /**
   * Like the other string getters, returns null when root or the NFLResponse element is missing,
   * but an empty string when only the attribute is absent.
   */
  public String getCurrentLocation()
  {
    return this.getAtributeValue(FederatedResponseXMLHandler.NFL_RESPONSE, null, FederatedResponseXMLHandler.CURRENT_LOCATION);
  }

  private void buildXMLDom(String nflResponse) 
  {
    logger.entering(CLAZZ_NAME, "buildXMLDom");
    try
    {
      
      DocumentBuilderFactory docBuilderFact = DocumentBuilderFactory.newInstance();
      // Namespace awareness makes getLocalName and getNamespaceURI return values; without it the
      // name matching in isElementNameEqual would never succeed.
      docBuilderFact.setNamespaceAware(true);
      // do not resolve external entities or DTDs
      docBuilderFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Any failure, including a parser that rejects one of these features, is caught below and
      // leaves root null.
      docBuilderFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder docBuilder = docBuilderFact.newDocumentBuilder();

      Document nflResponseDocument = docBuilder.parse(new InputSource(new StringReader(nflResponse)));
      // A Document's only element child is its document element, so root is the outermost XML
      // element.
      root = getFirstChildElement(nflResponseDocument);
    }
    catch (Exception ex)
    {
      // Logs the failed input at SEVERE and continues, leaving the getters to return their null,
      // false or empty results.
      logger.logp(Level.SEVERE, CLAZZ_NAME, "buildXMLDom", Messages.error_nfl_xml_response_decode, nflResponse);
    } 
    logger.exiting(CLAZZ_NAME, "buildXMLDom");
  }


  /**
   * Returns null when root is null or no matching element exists; otherwise the attribute value,
   * which is an empty string when the attribute is absent.
   */
  private String getAtributeValue(String elementName, String namespaceURI, String attributeName)
  {
    logger.entering(CLAZZ_NAME, "getAtributeValue");
    String attributeValue = null;
    
    if (root == null)
    {
      return null;
    }
    
    Element target = getFirstChildElement(root, namespaceURI, elementName);
    
    if (target != null)
    {
      // With a null namespace this reads only attributes that have no namespace.
      attributeValue = target.getAttributeNS(namespaceURI, attributeName);
    }
    logger.exiting(CLAZZ_NAME, "getAtributeValue");
    return attributeValue;
  }
  
  /**
   * Scans the element children of parent in document order and returns the first whose namespace
   * and local name both match, or null.
   */
  private Element getFirstChildElement(Node parent, String namespaceURI, String localName)
  {
    Element child = getFirstChildElement(parent);
    while (child != null && !isElementNameEqual(child, namespaceURI, localName))
    {
      child = getNextSiblingElement(child);
    }
    return child;
  }

  /**
   * Like getFirstChildElement but starts after current, returning null once the siblings run out.
   */
  private Element getNextSiblingElement(Node current)
  {
    Node sibling = current.getNextSibling();
    while (sibling != null)
    {
      if (sibling.getNodeType() == Node.ELEMENT_NODE)
        break;
      sibling = sibling.getNextSibling();
    }
    if (sibling != null)
    {
      return (Element) sibling;
    }
    else
    {
      return null;
    }
  }

  private boolean isElementNameEqual(Element element, String namespaceURI, String localName)
  {
    if ((element != null) && (safeCompare(namespaceURI, element.getNamespaceURI())) && (safeCompare(localName, element.getLocalName())))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Two nulls count as equal and one null as unequal, so a null namespaceURI matches only elements
   * without a namespace.
   */
  private static boolean safeCompare(String str1, String str2)
  {
    if ((str1 == null) || (str2 == null))
    {
      if (str1 == str2)
        return true;
      else
        return false;
    }
    return str1.equals(str2);
  }

  /**
   * Skips text, comment and other non-element nodes; returns null when parent has no element
   * children.
   */
  private Element getFirstChildElement(Node parent)
  {
    Node child = parent.getFirstChild();
    while (child != null)
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
        break;
      child = child.getNextSibling();
    }
    if (child != null)
    {
      return (Element) child;
    }
    else
    {
      return null;
    }
  }
}
