package com.ibm.notes.client.ccm.service;

import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.notes.client.ccm.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.SAXException;

/**
 * Uploads files to a library feed over HTTP and sets tags on them. Failures are logged; the upload
 * methods also rethrow them.
 */
public class LibraryDocumentService {
    private final static String CLASS_NAME = LibraryDocumentService.class.getName();
    private final static Logger logger = CCMLogger.getLogger();
    /**
     * Appends all the strings in tagArray to the query parameter of the URL.
     * 
     * @param url
     * @param tagArray
     * @return url with tags appended
     */
    private String appendTags(String url, String[] tagArray) {
        // append tags
        if (tagArray.length > 0) {
            // A '?' is added only when the URL has none, and each tag follows as "&tag=". For
            // example "/f" with tags {"a b"} becomes "/f?&tag=a+b".
            if (url.indexOf('?') < 0) {
                url += '?';
            }
            for (int i = 0; i < tagArray.length; i++) {
                String tag = tagArray[i];
                try {
                    // If encoding fails, the tag is appended unescaped.
                    tag = URLEncoder.encode(tag, "UTF-8");
                }
                catch (UnsupportedEncodingException ex) {
                    logger.logp(Level.INFO, CLASS_NAME, "appendTags", 
                            "failed to escape tag: " + tag, ex);
                }
                url += "&tag=" + tag;
            }
        }
        return url;
    }

    /**
     *  Updates the tags for the specified file at the specified location
     *  
     * @param feedUrl
     * @param tagArray
     */
    private void updateTags(String feedUrl, String[] tagArray) {
        // put tags
        try {
            // append tags
            feedUrl = appendTags(feedUrl, tagArray);
            if (logger.isLoggable(Level.INFO)) {
                logger.logp(Level.INFO, CLASS_NAME, "updateTags", "feedUrl " + feedUrl);
            }
            HttpURLConnection connection = IOUtils.openConnection(feedUrl);
            connection.setRequestMethod("PUT");

            // getResponseCode sends the PUT. Only 200 counts as success; any other status is just
            // logged and the method returns normally.
            int status = connection.getResponseCode();
            if(status != HttpURLConnection.HTTP_OK) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.logp(Level.INFO, CLASS_NAME, "updateTags", "connection.getResponseMessage() returned status " + status);
                }
            }            
        } catch (IOException e) {
            logger.logp(Level.SEVERE, CLASS_NAME, "updateTags", e.getMessage(), e);
        }
    }

    /**
     * Upload a file to the library at the feedUrl's library page. The file will be associated with 
     * the tags in the tagArray.  
     * 
     * @param feedUrl
     * @param fileName sent in the slug header
     * @param file the file to upload 
     * @param tagArray 
     * @param newVersion - whether to create a new version of an existing file or not
     * @return the link read from the upload response
     * @throws IOException
     * @throws SAXException
     * @throws LibraryDocumentServiceException
     */
    public String[] upload(String feedUrl, String fileName, File file, String[] tagArray, 
            boolean newVersion, IProgressMonitor progressMonitor) 
            throws IOException, SAXException, LibraryDocumentServiceException {
        
        // post file
        String[] link = new String[0];
        try {
            String url = appendTags(feedUrl, tagArray);
            if(newVersion){
                url = appendUrlParameter(url, "replace", "true");
                url = appendUrlParameter(url, "createVersion", "true");
            }
            if(logger.isLoggable(Level.INFO)) {
                logger.logp(Level.INFO, CLASS_NAME, "upload", "appendTags returned url " + url);
            }
            HttpURLConnection connection = IOUtils.openConnection(url);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The name is sent Q-encoded so that non-ASCII file names fit in an HTTP header.
            connection.setRequestProperty("Slug", encodeHeader(fileName));
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The copy below must write exactly file.length() bytes to match this header.
            connection.setRequestProperty("Content-Length", Long.toString(file.length()));

            connection.setRequestMethod("POST");
            // copy file to output stream
            FileInputStream in = new FileInputStream(file);
            try {
                IOUtils.copyStream(in, connection.getOutputStream());
            }
            finally {
                in.close();
            }
            
            int status = connection.getResponseCode();
            // Both 200 and 201 are success. Any other status throws, carrying the status code for
            // getStatus.
            if(status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                String contentType = connection.getHeaderField("Content-Type");
                link = IOUtils.getLinkFromUploadResponse(is, contentType);
            }
            else {
                if(logger.isLoggable(Level.INFO)) {
                    logger.logp(Level.INFO, CLASS_NAME, "upload", "connection.getResponseMessage() " + connection.getResponseMessage() + ":" + status);
                }
                throw new LibraryDocumentServiceException(status, connection.getResponseMessage());
            }
            
        }
        catch(IOException e) {
            logger.logp(Level.SEVERE, CLASS_NAME, "upload", e.getMessage(), e);
            throw e;
        }
        catch(SAXException e) {
            logger.logp(Level.SEVERE, CLASS_NAME, "upload", e.getMessage(), e);
            throw e;
        }
        return link;
    }
    
    /**
     * Constructor
     */
    public LibraryDocumentService(){
    }
    /**
     * Multipart form variant of upload: tags and custom properties are sent as form fields, and a
     * nonce is added to the URL.
     */
    public String[] uploadMultipart(String feedUrl, String fileName, File file,
            String[] tagArray, ArrayList properties, boolean newVersion, IProgressMonitor monitor)
            throws SAXException, IOException, LibraryDocumentServiceException {
        String[] link = new String[0];

        try {
            String postUrl = feedUrl;            
            // Only the first "pageSize=10" is removed and only the first ';' is escaped. For
            // example "a;b;c" becomes "a%3Bb;c".
            String truncateUrl = postUrl.replaceFirst("pageSize=10", "");
            postUrl = truncateUrl.replaceFirst(";", "%3B");
            if(newVersion) {
                postUrl = appendUrlParameter(postUrl, "replace", "true");
                postUrl = appendUrlParameter(postUrl, "createVersion", "true");
            }
            postUrl = appendUrlParameter(postUrl, "nonce", Preferences.getNonce());
            if(logger.isLoggable(Level.INFO)) {
                logger.logp(Level.INFO, CLASS_NAME, "uploadMultipart", "url " + postUrl);
            }
            HttpURLConnection connection = IOUtils.openConnection(postUrl);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // The boundary is sixteen dashes followed by the current time in milliseconds. It must
            // not occur inside any part.
            String boundary = "----------------" + (new Date()).getTime();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/xhtml+xml,application/xml,text/html;q=0.9,*/*;q=0.8");
            // A chunk length of 0 selects the default, so the body streams without a
            // Content-Length.
            connection.setChunkedStreamingMode(0);

            MultipartStreamBuilder multipart = new MultipartStreamBuilder(connection.getOutputStream(), boundary);
            addPostParameters(multipart, fileName, new FileInputStream(file),
                    tagArray, properties);

            // addPostParameters has already closed the request body, so reading the response here
            // is valid.
            int status = connection.getResponseCode();
            if(status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                String contentType = connection.getHeaderField("Content-Type");
                link = IOUtils.getLinkFromUploadResponse(is, contentType);
            }
            else {
                if(logger.isLoggable(Level.INFO)) {
                    logger.logp(Level.INFO, CLASS_NAME, "uploadMultipart", "connection.getResponseMessage() returned status " + status);
                }
                throw new LibraryDocumentServiceException(status, connection.getResponseMessage());
            }
        }
        catch (IOException e) {
            logger.logp(Level.SEVERE, CLASS_NAME, "uploadMultipart", e.getMessage(), e);
            throw e;
        }
        catch(SAXException e) {
            logger.logp(Level.SEVERE, CLASS_NAME, "uploadMultipart", e.getMessage(), e);
            throw e;
        }
        return link;
    }
    
    /**
     * Appends a query parameter to the URL, adding '?' if the URL has none.
     * 
     * @param url
     * @param paramName
     * @param paramVal
     * @return url with the parameter appended
     */
    private String appendUrlParameter(String url, String paramName, String paramVal){
        // Any existing '?' prevents a second one. The value is appended as given, without URL
        // encoding. For example "/f" with replace=true becomes "/f?&replace=true".
        if (url.lastIndexOf('?') < 0) {
            url += '?';
        }
        url += "&" + paramName + '=' + paramVal;
        return url;
    }

    /**
     * Writes the file, its properties and tags as multipart form fields and
     * closes the builder.
     * 
     * @param multipart
     * @param fileName
     * @param inputStream
     * @param tagArray
     * @param properties
     * @throws IOException
     */
    private void addPostParameters(MultipartStreamBuilder multipart,
            String fileName, InputStream inputStream, String[] tagArray,
            ArrayList properties) throws IOException {
        String mimeType = new String("application/octet-stream");
        try {
            multipart.addFilePart("file", mimeType, fileName, inputStream);
        }
        finally {
            inputStream.close();
        }
        multipart.addPart("description", "");
        multipart.addPart("label", fileName);
        multipart.addPart("title", fileName);
        multipart.addPart("notification", "on");

        if (properties != null) {
            int propertyCount = 0;

            // Fields are numbered by how many were written before, so a skipped entry leaves no
            // gap and the numbers stay below snxPstfCount.
            for (int i = 0; i < properties.size(); i++) {
                Object propObj = properties.get(i);

                if (!(propObj instanceof Map)) {
                    continue;
                }

                Map prop = (Map) propObj;

                Object propertySheetIdObj = prop.get("propertySheetId");
                Object propertyNameObj = prop.get("propertyName");
                Object propertyValueObj = prop.get("propertyValue");

                ArrayList propertyValues = new ArrayList();
                String[] propertyValuesArray = null;

                if (propertyValueObj instanceof ArrayList) {
                    ArrayList pvObj = (ArrayList) propertyValueObj;
                    for (int pv = 0; pv < pvObj.size(); pv++) {
                        propertyValues.add(pvObj.get(pv).toString());
                    }
                }
                else if (propertyValueObj != null) {
                    // A non-list value is sent as its single string form.
                    propertyValues.add(propertyValueObj.toString());
                }

                propertyValuesArray = (String[]) propertyValues.toArray(new String[0]);

                // Entries lacking a sheet id, a name or a value write nothing and are not counted.
                if (propertySheetIdObj != null && propertyNameObj != null && propertyValuesArray.length > 0) {
                    multipart.addPart("snxFid_" + propertyCount, propertyNameObj.toString());
                    multipart.addPart("snxPstId_" + propertyCount, propertySheetIdObj.toString());
                    for (int pv = 0; pv < propertyValuesArray.length; pv++) {
                        multipart.addPart("snxValue_" + propertyCount + "_" + pv, 
                                propertyValuesArray[pv]);
                    }
                    propertyCount++;
                }
            }
            if (propertyCount > 0) {
                if(logger.isLoggable(Level.INFO)) {
                    logger.logp(Level.INFO, CLASS_NAME, "addPostParameters", "propertyCount:" + Integer.toString(propertyCount));
                }
                multipart.addPart("snxPstfCount", Integer.toString(propertyCount));
            }
        }
        String tagHttpArg = "";
        // tagArray must not be null; an empty array adds no tag fields. Tags {"a","b"} give
        // tagHttpArg "a b ".
        for (String tag : tagArray) {
            multipart.addPart("tag", tag);
            tagHttpArg += tag + " ";
        }
        multipart.addPart("If-Match", "uid=" + Preferences.getUserId());
        /*
         * Now add form params that look like the results of a finished tag
         * form.
         */
        multipart.addPart("quickr.lw.action.UploadFile_1_lwTaggerTypeAhead", tagHttpArg);
        multipart.addPart("_description", "");
        multipart.addPart("qkrLW_label_4", "on");

        // Writes the terminating boundary and closes the connection's output stream; no part may
        // follow.
        multipart.close();
    }
     
    /**
     * Encode the string as a UTF-8 "Q" encoded word so that it is suitable
     * for use in an HTTP header.
     * 
     * @param header
     *            the string to encode
     * @return the encoded string
     */

    protected static String encodeHeader(String header) {
        // Every byte is escaped, including ASCII, e.g. "A" becomes "=?UTF-8?Q?=41?=". Without
        // UTF-8 support the header is returned unchanged.
        Assert.isNotNull(header);
        
        String encoded = header;
        
        try {
            // The capacity is only an initial size guess.
            StringBuffer buffer = new StringBuffer(header.length() * 2);
            
            buffer.append("=?UTF-8?Q?");
            
            byte[] rawBytes = header.getBytes("UTF-8");
            
            for (int i = 0, nbytes = rawBytes.length; i < nbytes; i++) {
                buffer.append('=');
                int b = rawBytes[i];
                // Java bytes are signed, so adding 256 maps e.g. -61 to 195, written as "c3".
                if (b < 0) {
                    b = 256 + b;
                }
                // Two hex digits for every byte, so a tab gives "=09".
                if (b < 0x10) {
                    buffer.append('0');
                }
                buffer.append(Integer.toHexString(b));
            }
            
            buffer.append("?=");
            
            encoded = buffer.toString();
        } catch (UnsupportedEncodingException e) {
            // Ignore this exception. If UTF-8 is not supported, we will return a non-encoded string
        }

        return encoded;
    }

	    }
