/*
 * Stand-in for the mail client's embedded-experience helpers: reads an embedded experience's data model (the
 * OpenSocial form: a JSON object, or an XML root element, with the members url, gadget and context) and shows
 * it in a gadget container: the gadget when one is named (its spec is fetched and its content rendered with
 * the container's gadget API), else the page.
 */
package com.ibm.rcp.opensocial.container.ee;

import com.ibm.rcp.opensocial.container.CommonContainer;
import com.ibm.rcp.opensocial.container.NewWindowBrowserPreference;
import com.ibm.rcp.opensocial.container.renderparams.EERenderParams;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class EEUtils {
    private EEUtils() {
    }

    /** The page (url) and gadget (gadget) an embedded experience names; either may be null. */
    public static class EmbeddedExperienceUrls {
        private final String url, gadgetUrl;

        EmbeddedExperienceUrls(String url, String gadgetUrl) {
            this.url = url;
            this.gadgetUrl = gadgetUrl;
        }

        public String getUrl() {
            return url;
        }

        public String getGadgetUrl() {
            return gadgetUrl;
        }
    }

    public static EmbeddedExperienceUrls getEEUrlsFromJsonDataModel(String dataModel) throws JSONException {
        Object model = JSON.parse(new ByteArrayInputStream(dataModel.getBytes(StandardCharsets.UTF_8)));
        if (!(model instanceof JSONObject)) throw new JSONException("The data model is not a JSON object");
        Object url = ((JSONObject) model).get("url"), gadget = ((JSONObject) model).get("gadget");
        return new EmbeddedExperienceUrls(url == null ? null : url.toString(), gadget == null ? null : gadget.toString());
    }

    public static EmbeddedExperienceUrls getEEUrlsFromXMLDataModel(String dataModel) throws ParserException {
        Element root = parse(new InputSource(new StringReader(dataModel)));
        return new EmbeddedExperienceUrls(childText(root, "url"), childText(root, "gadget"));
    }

    /** Where the embedded experience's new windows go; the data model does not say, so the default. */
    public static NewWindowBrowserPreference.Preference getNewWindowBrowserPreference(EmbeddedExperienceUrls urls,
            NewWindowBrowserPreference.Preference defaultPreference) {
        return defaultPreference;
    }

    /**
     * Shows the embedded experience in the container: its gadget (the Content of the gadget spec, view
     * "embedded" or else the first one), else its page. The callback, if any, runs once it is under way.
     */
    public static void navigateEmbeddedExperience(String dataModel, CommonContainer container, EmbeddedExperienceUrls urls,
            EERenderParams renderParams, boolean showErrors, Runnable callback) throws IOException, ParserException {
        if (urls == null || urls.getUrl() == null && urls.getGadgetUrl() == null) {
            throw new IOException("The embedded experience names neither a gadget nor a page");
        }
        if (urls.getGadgetUrl() != null) {
            URLConnection c = new URL(urls.getGadgetUrl()).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            Element content = null;
            try (InputStream in = c.getInputStream()) {
                NodeList contents = parse(new InputSource(in)).getElementsByTagName("Content");
                for (int i = 0; i < contents.getLength(); i++) {
                    Element e = (Element) contents.item(i);
                    if (content == null || !content.getAttribute("view").contains("embedded") && e.getAttribute("view").contains("embedded")) content = e;
                }
            }
            if (content == null) throw new IOException("The gadget " + urls.getGadgetUrl() + " has no content");
            container.renderGadget(urls.getGadgetUrl(), content.getTextContent(), dataModel, renderParams.getGadgetRenderParams());
        } else {
            container.getBrowser().setUrl(urls.getUrl());
        }
        if (callback != null) callback.run();
    }

    private static Element parse(InputSource source) throws ParserException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ParserException(e);
        }
    }

    private static String childText(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) return n.getTextContent().trim();
        }
        return null;
    }
}
