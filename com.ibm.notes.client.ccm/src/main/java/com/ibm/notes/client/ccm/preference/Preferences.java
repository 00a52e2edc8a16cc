package com.ibm.notes.client.ccm.preference;

import com.ibm.notes.client.ccm.Activator;
import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.client.ccm.dialogs.websrv.SimpleServer;
import com.ibm.notes.client.ccm.util.IOUtils;
import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsManagerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * Static store of plugin settings. Keys listed in defaultValues are kept in preferencesMap under a
 * prefix of the server URL, so each server has its own values. The other settings are plain fields
 * filled by load.
 */
public class Preferences {
    static private final String CLASS_NAME = "Preferences";
    static private final Logger logger = CCMLogger.getLogger();
    static private final boolean IS_WIN32 = ("win32".equals(Platform.getOS())); 
    
    public static final int DEFAULT_NETWORK_TIMEOUT = 60000; // 60 seconds   
    public static String communityId = "communityId";
    public static String communityName = "communityName";
    public static String width = "width";
    public static String height = "height";
    public static String defaultSourceId = "defaultSourceId";
    public static String scriptServerUrl = "scriptServerUrl";
    public static String resourceUrl = "resourceUrl";
    public static String etag = "etag";
    public static String updateCache = "updateCache";
    public static String disableFiles = "disableFiles";
    public static String enableLocal = "enableLocal";
    public static String enableExtended = "enableExtended";
    public static String enableReplaceWithLink = "enableReplaceWithLink";
    public static String enableEml = "enableEmlInAttachDlg";
    public static String enableEmlDlg = "enableEmlDlg";
    public static String onlyEml = "onlyEmlInAttachDlg";
    public static String editEml = "editEmlInAttachDlg";
    public static String subjectDateEml = "subjectDateEml";
    public static String allowAnyDbEml = "allowAnyDbEml";
    public static String subjectMaxEml = "subjectMaxEml";
    public static String debug = "debug";
    
    public static String NETWORK_TIMEOUT = "networkTimeout";
	public static String DISABLE_LINEBREAK_AFTER_LINK = "disableLinebreakAfterLink";
    // for configurable number of CCM attach links
    public static String MAX_LINKS = "max_links";
    
    
    // Overwritten by update(Map)
    private static String userid = "";
    private static String nonce = "";

    /**
     * Set during class initialization from the account. load replaces it when the store holds a
     * non-empty scriptServerUrl.
     */
    private static String scriptServer = getServerUrl();
    private static String getKeyPrefix() {
        return getServerUrl() + "/";
    }
    
    /**
     * Get server URL of the "Connections" account through the accounts manager
     */
    static final public String getServerUrl() {
    	String url = null;

    	final Account myAcct = AccountsManagerFactory.getAccountsManager().getAccountByName("Connections");
    	if(myAcct!=null){
    		url = myAcct.getProperty("server");
    		if (logger.isLoggable(Level.INFO)) 
    			logger.logp(Level.INFO, CLASS_NAME, "getServerUrl",  "server found "+url);
    	}
    		
    	if (url != null){
 
    		// remove the /files part if it's there
    		url = url.replaceFirst("/files/?", "");
    	} else {
    		// With no account or no server property, keys are prefixed with just "/".
    		url = "";
    	}
    	
    	return url;
    }
    
    /**
     * Get local server URL (i.e. the simple server)
     */
    static final public String getLocalServer() {
    	return "http://localhost:" + SimpleServer.getPort();
    }

    static private String browserCacheDirectory;
    /**
     * Get browser cache directory
     * @return browser cache directory
     */
    static public String getBrowserCacheDir() {
    	return browserCacheDirectory;
    }

    public static String getScriptServerUrl() {
    	return scriptServer;
    }
    
    static private boolean bUpdateCache = false;
    public static boolean getUpdateCache() {
    	return bUpdateCache;
    }

    // Load debug setting from the preference store (intended for debugging only)
    private static boolean isDebugging = false;

    // Network timeout in milliseconds
    private static int networkTimeout = 0;
    
    // Disable line break after link
    private static boolean disableLinebreakAfterLink = true;

    // Maximum number of attach links
    private static int maxLinks = 3;
    
    // Library id and type taken from the last update
    private static String libraryId = null;
    private static int libraryType=0;
    
    // Holds all keyed sets of preference settings
    private static Map<String,Object> preferencesMap;

    //holds names and initial default values of preferences
    private static Map<String, Object> defaultValues;
    
    static {
    	preferencesMap = new HashMap<String,Object>();
    	
    	defaultValues = new HashMap<String, Object>();
    	defaultValues.put(communityId, "");
    	defaultValues.put(communityName, "");
    	defaultValues.put(width, new Integer(490));
    	defaultValues.put(height, new Integer(750));
        defaultValues.put(defaultSourceId, "currentcommunity");
        defaultValues.put(etag, "");
        defaultValues.put(resourceUrl, "");
        
        IPath browserCacheLocation;
        // The path is built with '/' and then switched to the platform separator, so on Windows
        // each '/' becomes '\'.
        browserCacheLocation = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        browserCacheDirectory = browserCacheLocation.toFile().getAbsolutePath().concat("/BrowserHistory/com.ibm.notes.client.ccm").
        		replace('/', System.getProperty("file.separator").charAt(0));
    }
    
    /**
     * Load the preferences from the preference store (for now, only a single preference store)
     */
    static public void load() {
        // Load preferences from store
    	org.eclipse.core.runtime.Preferences preferenceStore = Activator.getDefault().getPluginPreferences();
    	
    	Object defVal;
    	String prefixedKey;
    	// Only keys with a default are read. A stored 0 or an empty string counts as unset, so get
    	// falls back to the default.
    	for(String key : defaultValues.keySet()){
    		defVal = defaultValues.get(key);
    		prefixedKey = getKeyPrefix() + key;
    		if (defVal instanceof Integer){
    			int i = preferenceStore.getInt(prefixedKey);
    			if (i!=0)
    				preferencesMap.put(prefixedKey, i);
    		} else {
        		String value = preferenceStore.getString(prefixedKey);
        		if (value != null && value.length() > 0) {
        			preferencesMap.put(prefixedKey, value);
        		}
    		}
    	}
        String val;    	
        // Read without the server prefix, unlike the keys above.
        val = preferenceStore.getString(scriptServerUrl);
        if (val != null && val.length() > 0)
        	scriptServer = val;
        
        bUpdateCache = preferenceStore.getBoolean(updateCache);
        filesDisabled = preferenceStore.getBoolean(disableFiles);
        localEnabled = preferenceStore.getBoolean(enableLocal);
        extendedEnabled = preferenceStore.getBoolean(enableExtended);
        // Defaults to true on Windows. Only the exact strings "true" or "false" in the store
        // override it.
        replaceWithLinkEnabled = IS_WIN32;
        val = preferenceStore.getString(enableReplaceWithLink);
        if ("true".equals(val))
        	replaceWithLinkEnabled = true;
        else if ("false".equals(val))
        	replaceWithLinkEnabled = false;
        	
        emlEnabled = preferenceStore.getBoolean(enableEml);
        emlDlgEnabled = preferenceStore.getBoolean(enableEmlDlg);
        emlOnly = preferenceStore.getBoolean(onlyEml);
        emlEdit = preferenceStore.getBoolean(editEml);
        emlDate = preferenceStore.getBoolean(subjectDateEml);
        emlAllowAnyDb = preferenceStore.getBoolean(allowAnyDbEml);
        
        isDebugging = preferenceStore.getBoolean(debug);

        networkTimeout = preferenceStore.getInt(NETWORK_TIMEOUT);
        // A missing, zero or negative value falls back to 60000 ms.
        if (networkTimeout <= 0) {
        	networkTimeout = DEFAULT_NETWORK_TIMEOUT;
        }
        
        disableLinebreakAfterLink = preferenceStore.getBoolean(DISABLE_LINEBREAK_AFTER_LINK);
        
        if(preferenceStore.getString(MAX_LINKS).length() > 0){
        	// Only capped above at 4; zero or negative stored values are kept as they are.
        	maxLinks = preferenceStore.getInt(MAX_LINKS);
        	if( maxLinks > 4 ){
        		maxLinks = 4;  // limit to 4 links
        	}
        }
        
        // Values above 120 reset to 60 and values below 20 rise to 20. So 150 gives 60, 10 gives
        // 20, and 100 stays.
        if(preferenceStore.getString(subjectMaxEml).length() > 0){
        	emlSubjectMax = preferenceStore.getInt(subjectMaxEml);
        	if( emlSubjectMax > 2*defaultSubjectMaxEml )
        		emlSubjectMax = defaultSubjectMaxEml; // must be sane
        	else if (emlSubjectMax < defaultSubjectMinEml )
        		emlSubjectMax = defaultSubjectMinEml; // must include something              		
        }

    }
    
    /**
     * Save these preferences to the preference store
     */
    static public void save() {
    	org.eclipse.core.runtime.Preferences preferenceStore = Activator.getDefault().getPluginPreferences();
    	Object value;
    	// Keys are written with their server prefix. Every value must be an Integer or a String,
    	// or the cast fails.
    	for(String key : preferencesMap.keySet()){
    		value = preferencesMap.get(key);
    		
    		if( value instanceof Integer )    			
    			preferenceStore.setValue(key, ((Integer)value).intValue());
    		else
    			preferenceStore.setValue(key, (String)value);
    	}
    	
    	Activator.getDefault().savePluginPreferences();
    }
    
    
    /**
     * Get a map of settings
     * @return Map - settings
     */
    static public Map<String, Object> getData() {
    	// Keys here have no prefix, and missing values fall back to the defaults.
    	Map<String, Object> settings = new HashMap<String,Object>();
    	for(String key : defaultValues.keySet())
    		settings.put(key, get(key));
        settings.put(disableFiles, filesDisabled);
        settings.put(enableLocal, localEnabled);
        settings.put(enableExtended, extendedEnabled);
    	
    	return settings;
    }

    /**
     * Apply a set of settings to values
     * @param settings - settings
     */
    static public void update(Map<String, Object> settings) {
    	Object val;
    	// Only keys with a default are applied, and a null value leaves the current one in place.
    	for(String key : defaultValues.keySet())
    	{
    		val = settings.get(key);
    		if( val !=null)
    			update(key, val);
    	}
        // These are assigned even when absent, which leaves them null.
        userid = (String)settings.get("userid");
        nonce = (String)settings.get("nonce");
        
        // extract the library id from selectedFolderUrl
        libraryId = ""; // force so a non-matching endpoint can blank out previous content
        final String selectedFolderUrl = (String) settings.get("selectedFolderUrl");
        if( selectedFolderUrl!=null){
        	// the library id follows the endpoint and ends at the next '/'
        	String endpoint = "/dm/atom/library/";
        	int ix = selectedFolderUrl.indexOf(endpoint);
        	if(  ix>=0){
        		ix += endpoint.length();
        		// A '/' must follow the id, or libraryId stays "".
        		// ".../dm/atom/library/abc%3Bdef/feed" yields "abc;def", and only the first "%3B"
        		// is decoded.
        		int ix2 = selectedFolderUrl.indexOf('/', ix);
        		if( ix2 > 0 && ix2 > ix ){
        			libraryId = selectedFolderUrl.substring(ix,ix2).replaceFirst("%3B", ";");
        		}
        	}
        }
        
        // library type, 0 if absent
        final Integer libTypeInteger = (Integer) settings.get("libraryType");
        libraryType = libTypeInteger != null ? libTypeInteger.intValue() : 0;

    }
    
    
    /**
     * Update a value in memory
     * @param key The settings key to update
     * @param value the settings value to use
     */
    static public void update(String key, Object value) {
    	// A String given for an Integer setting is parsed, and a non-numeric string throws
    	// NumberFormatException.
    	if( (defaultValues.get(key) instanceof Integer && 
    			value instanceof String) ){
    		value = Integer.valueOf((String)value);
    	}
    	preferencesMap.put(getKeyPrefix()+key, value);
    }

    /**
     * Get the value associated with key
     * @param key The key
     * @return object holding information
     */
    static public Object get(String key) {
    	return get(key, false);
    }
  
    /**
     * Asks IOUtils only when no URL is cached under the current prefix, then caches the result.
     * Returns "" instead of null.
     */
    private static synchronized String getResourceUrl(){
        // Cache the resource URL under the current key prefix
    	String url = (String)(preferencesMap.get(getKeyPrefix()+resourceUrl));
    	
    	if(url==null || url.length() ==0){
    		url = IOUtils.getResourceUrl();
    		if(url!=null){
    			update(resourceUrl, url);
    		}
    	}
    		
    	return url!=null?url:"";
    }

    /**
     * Get the value associated with key
     * @param key The key
     * @param lookUpResourceUrl whether to look up the resource URL when none is stored
     * @return object holding information
     */
    static public Object get(String key, boolean lookUpResourceUrl) {
    	// maintain special logic for scriptServerUrl property
    	if (scriptServerUrl.equals(key))
        	return getScriptServerUrl();
    	
    	// The resource URL is fetched only when this flag is set. Otherwise it is read like any
    	// other key and may be "".
    	if( lookUpResourceUrl && resourceUrl.equals(key)){
    		return getResourceUrl();
    	}
    	
    	Object value = preferencesMap.get(getKeyPrefix()+key);
    	if(value == null){
    		value = defaultValues.get(key);
    	}
    	return value;
    }
   
    public static String getServiceConfigUrl() {
    	return getScriptServerUrl()+"/files/serviceconfigs";    	
    }

    public static String getUserId() {
    	return userid;
    }
    
    public static String getNonce() {
    	return nonce;
    }

    public static boolean isDebugging() {
    	return isDebugging;
    }
    
    public static int getNetworkTimeout() {
    	return networkTimeout;
    }
    
    /**
     * Stored as a disable flag, so the result is inverted.
     */
    public static boolean isLinebreakAfterLinkEnabled() {
    	return !disableLinebreakAfterLink;
    }
    
    public static int maxLinks() {
    	return maxLinks;
    }

    public static String getLibraryId() {
    	return libraryId;
    }

    public static int getLibraryType() {
    	return libraryType;
    	
    }
    
    public static boolean getExtendedLinkInfo()
    {
    	return extendedEnabled;
    }

    // defaults to true on Windows, else false, unless set in the preference store
    private static boolean replaceWithLinkEnabled = false;
    
    public static boolean getReplaceWithLinkEnabled()
    {
    	return replaceWithLinkEnabled;
    }
    
    /**
     * eml settings for the attach dialog
     */
    private static boolean emlEnabled = false;
    private static boolean emlDlgEnabled = false;
    private static boolean emlOnly = false;
    private static boolean emlEdit = false;
    private static boolean emlDate = false;
    private static boolean emlAllowAnyDb = false;
    
    /**
     * Also bounds load: values above twice this, 120, are reset to 60.
     */
    public static final int defaultSubjectMaxEml = 60;
    private static final int defaultSubjectMinEml = 20;
    private static int emlSubjectMax = defaultSubjectMaxEml;

    public static boolean getEmlEnabledInAttachDlg()
    {
    	return emlEnabled;
    }
    public static int getEmlSubjectMax()
    {
    	return emlSubjectMax;
    }
    public static boolean getEmlOnlyInAttachDlg()
    {
    	return emlOnly;
    }
    public static boolean getEmlEditInAttachDlg()
    {
    	return emlEdit;
    }
    public static boolean getEmlDate()
    {
    	return emlDate;
    }
    public static boolean getEmlDlgEnabled()
    {
    	return emlDlgEnabled;
    }
    public static boolean getEmlAllowAnyDb()
    {
    	return emlAllowAnyDb;
    }
    
    private static boolean filesDisabled = false;

    private static boolean localEnabled = false;

    private static boolean extendedEnabled = false;
}
