package com.ibm.notes.java.init;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Provides initialization and termination for Lotus Notes and provides hooks to dispatch Native messages to Java for excecution via
 * sync and async methods.
 * 
 * NotesInitTerm is referred as abstract class and the specific implementation are provide for específic platform.
 */
public abstract class NotesInitTerm
{
    private static final String LIBRARY_WIN32 = "notesroamsvc.dll";
    private static final String LIBRARY_LINUX = "notesroamsvc";
    private static final String LIBRARY_MAC = "notesroamsvc";
    private static boolean _libraryLoaded = false;
    private static final String CLASS_NAME = NotesInitTerm.class.getName();
    private static Logger _logger = Logger.getLogger(NotesInitTerm.class.getPackage().getName());
    private static NotesInitTerm _singleton = null;

    /**
     * Provide the Domino/Notes initialization.
     * @param long activeShellHandle
     * @param String notesPath
     * @param byte[] commandLine
     * @param boolean federatedEnabled
     * @param Object[] respAndErr
     * @return long status
     */
    public static native long NotesInit(long activeShellHandle, String notesPath, byte[] commandLine, boolean federatedEnabled,
            Object[] respAndErr);

    /**
     * 
     * @param refData
     * @param dataToReply
     * @return int status
     */
    public static native int replyDataToNotes(byte[] refData, byte[] dataToReply);

    /**
     * Provide the termination of Notes.
     * @return long status
     */
    public static native long NotesTerm();

    /**
     * Sends the IDP information (SAML from IDP and the Location).
     * @param String IdPSAML
     * @param String idpLocation
     * @param Object[] NFLResponse
     * @return long status
     */
    public static native long SendSAMLAndLocation(String IdPSAML, String idpLocation, Object[] NFLResponse);

    /**
     * Checks whether the given server is trusted.
     * @param String serverName
     * @param Object[] NFLResponse
     * @return long status
     */
    public static native long checkServerCertTrust(String server, Object[] NFLResponse);

    /**
     * Returns the IDP information.
     * @param Object[] NFLResponse
     * @return long status
     */
    public static native long GetIdPInfo(Object[] NFLResponse);

    /**
     * replicate the user ID for roaming users.
     * @param notesPath
     * @param server
     * @param file
     * @param action
     * @return int, the return status of the replication.
     */
    public static native int replicateForRoaming(String notesPath, String server, String file, int action);

    /**
     * replicate the file from local location to server location, or vice versa, depending on the action selected.
     * @param file
     * @param server
     * @param action
     * @return boolean, true if replication was succesfull.
     */
    public static boolean fileServerReplicate(String file, String server, int action)
    {
        boolean ret = false;

        // Needs a supported OS, because getNotesInitTerm returns null otherwise and the
        // getNotesPath call would then throw NullPointerException.
        int status = replicateForRoaming(NotesInitTerm.getNotesInitTerm().getNotesPath(), server, file, action);

        // Only native status 0 counts as success; any other code maps to false.
        if (status == 0)
        {
            ret = true;
        }
        return ret;
    }

    abstract public String getNotesPath();

    /**
     * 
     * singleton notesInitTerm
     * 
     * @return NotesInitTerm the singleton notesInitTerm
     */
    public static NotesInitTerm getNotesInitTerm()
    {
        final String METHOD_NAME = "getNotesInitTerm";
        String osName = null;

        try
        {
            _logger.entering(CLASS_NAME, METHOD_NAME);

            // Created once, by reflection, so only the class for the running OS has to be present.
            // If the OS is unsupported or creation throws, the field stays null and the next call
            // tries again.
            if (_singleton == null)
            {
                osName = Platform.getOS();
                if (osName.equalsIgnoreCase(Platform.OS_WIN32))
                {
                    _logger.logp(Level.FINEST, CLASS_NAME, METHOD_NAME, "Instantiating win32 NotesInitTermWin32");
                    _singleton = (NotesInitTerm) Class.forName("com.ibm.notes.java.init.win32.NotesInitTermWin32").newInstance();
                }
                else if (osName.equalsIgnoreCase(Platform.OS_LINUX))
                {
                    _logger.logp(Level.FINEST, CLASS_NAME, METHOD_NAME, "Instantiating linux NotesInitTermGTK");
                    _singleton = (NotesInitTerm) Class.forName("com.ibm.notes.java.init.linux.NotesInitTermGTK").newInstance();
                }
                else if (osName.equalsIgnoreCase(Platform.OS_MACOSX))
                {
                    _logger.logp(Level.FINEST, CLASS_NAME, METHOD_NAME, "Instantiating macosx NotesInitTermMacosx");
                    _singleton = (NotesInitTerm) Class.forName("com.ibm.notes.java.init.macosx.NotesInitTermMacosx").newInstance();
                }
                else
                {
                    _logger.logp(Level.FINEST, CLASS_NAME, METHOD_NAME, "Platform not supported for init/term fragment");
                }
            }
        }
        catch (Throwable t)
        {
            _logger.logp(Level.SEVERE, CLASS_NAME, METHOD_NAME, Messages.error_get_initterm_instance, t);
        }
        finally
        {
            _logger.exiting(CLASS_NAME, METHOD_NAME);
        }

        // May be null; callers must check before use.
        return _singleton;
    }

    /**
     * True only after loadLibrary finished a branch without throwing; a failed load leaves it
     * false.
     */
    protected static boolean isLibraryLoaded()
    {
        return _libraryLoaded;
    }

    /**
     * attempts to load library notesroamsvc
     */
    protected static void loadLibrary()
    {
        final String METHOD_NAME = "loadLibrary";
        String osName = null;

        try
        {
            _logger.entering(CLASS_NAME, METHOD_NAME);

            osName = Platform.getOS();
            if (osName.equalsIgnoreCase(Platform.OS_WIN32))
            {
                // win32: load from the architecture subfolder of this bundle
                Bundle bundle = FrameworkUtil.getBundle(NotesInitTerm.class);
                Path path = null;
                // Picks the subfolder for the JVM architecture; any architecture other than x86_64
                // uses x86.
                if (Platform.getOSArch().equalsIgnoreCase(Platform.ARCH_X86_64))
                    path = new Path("os/win32/x86_64");
                else
                    path = new Path("os/win32/x86");
                URL url = FileLocator.find(bundle, path, null);
                // toFileURL turns the bundle entry into a file: URL, extracting it from a packed
                // bundle if needed, so System.load gets a real file path.
                URL fileUrl = FileLocator.toFileURL(url);

                // if the call fails, an exception is thrown:
                String libPath = fileUrl.getPath() + LIBRARY_WIN32;
                if (_logger.isLoggable(Level.FINEST))
                    _logger.log(Level.FINEST, "Calling load lib path = " + libPath);

                // System.load takes a full file path. loadLibrary on the other platforms searches
                // java.library.path and adds the platform prefix and suffix, for example
                // libnotesroamsvc.so on Linux.
                System.load(libPath);
            }
            else if (osName.equalsIgnoreCase(Platform.OS_LINUX))
            {
                // linux: attempts to load library from standard path
                // if the call fail, an exception is thrown:
                if (_logger.isLoggable(Level.FINEST))
                    _logger.log(Level.FINEST, "Calling load lib path = " + LIBRARY_LINUX);

                System.loadLibrary(LIBRARY_LINUX);
            }
            else if (osName.equalsIgnoreCase(Platform.OS_MACOSX))
            {
                if (_logger.isLoggable(Level.FINEST))
                    _logger.log(Level.FINEST, "Calling load lib path = " + LIBRARY_MAC);

                System.loadLibrary(LIBRARY_MAC);
            }

            // Also reached when the OS matches none of the branches, where no library was loaded.
            _libraryLoaded = true;
        }
        catch (Throwable t)
        {
            // UnsatisfiedLinkError is an Error and not an Exception, so Throwable is caught; the
            // loaded flag stays false.
            _logger.logp(Level.SEVERE, CLASS_NAME, METHOD_NAME, Messages.error_loadlibrary, t);
        }
        finally
        {
            _logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    /**
     * 
     * This is Java callback function to handle the incoming NFL request.
     * 
     * @param dataType
     * @param refData
     * @param data
     * @return synch message response. 0 means dispatch message successful.
     */
    public static int getNFLDataFromJavaUISync(int dataType, byte[] refData, byte[] data)
    {
        // Always returns 0 once dispatch has run, even if a listener failed, because sendEvent
        // logs listener exceptions and does not rethrow them.
        final String METHOD_NAME = "getNFLDataFromJavaUISync";
        if (_logger.isLoggable(Level.FINEST))
            _logger.logp(Level.FINEST, CLASS_NAME, METHOD_NAME, //$NON-NLS-1$
                    " Request recieved - getDataFromJavaUISync ==  " //$NON-NLS-1$
                            + "/n" + "RequestType = " + dataType + "/n" + " RefData == " + refData //$NON-NLS-1$ //$NON-NLS-2$
                            + "/n" + " xmlrequest == " + data); //$NON-NLS-1$ //$NON-NLS-2$

        // dispatch the request to the registered listeners
        NotesInitTermDispatcherService.sendEvent(dataType, refData, data);
        return 0;
    }

}
