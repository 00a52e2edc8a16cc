package com.ibm.notes.java.init;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;

public class NotesInitTermHelper
{
    private static final String CLASS_NAME = NotesInitTermHelper.class.getName();
    private static Logger _logger = Logger.getLogger(NotesInitTermHelper.class.getPackage().getName());

    private static NotesInitTerm _notesInit;
    /**
     * Single-slot array that the native calls fill with their response or error. It is shared by
     * all instances, and getNFLResponse returns this same array.
     */
    private static Object[] NFLResponseAndError = new Object[1];

    public static Object[] getNFLResponse()
    {
        return NFLResponseAndError;
    }

    /**
     * Zero until setActiveShellHandle is called; it is passed unchanged to NotesInit.
     */
    private long activeShellHandle = 0;

    public NotesInitTermHelper()
    {

    }

    public void setActiveShellHandle(long handle)
    {
        activeShellHandle = handle;
    }


	/**
	 * Initializes Notes through the native NotesInit.
	 * It extracts the commandline arguments passed to the program and the NotesPath,
	 * and invokes NotesInit with these parameters.
	 * 
	 * @return long, the status NotesInit returned, or -1 when it could not be called. Errors are logged
	 * 
	 */
	public long initializeNotes()
    {
        final String METHOD_NAME = "initializeNotes";
        _logger.entering(CLASS_NAME, METHOD_NAME);

        String commandLineString = "";
        byte [] commandLineArgs = null;
        long result = -1;
        String notesPath = null;

		try
		{
			//work out the command line arguments to give to Notes Init
            String[] args = Platform.getCommandLineArgs();
            // With no arguments, commandLineArgs stays null and NotesInit receives null.
            if (args.length > 0)
            {
                boolean bParseParms = false;
                // construct the command line args
                for (int i = 0; i < args.length; i++)
                {
                    // handle NParms
                    if (args[i].toUpperCase().indexOf("NPARMS") > 0)
                    {
                        // The text after the first '=' replaces everything gathered so far.
                        // Because the match needs indexOf > 0, "-NPARMS=x" counts but "NPARMS=x"
                        // does not.
                        commandLineString = args[i].substring(args[i].indexOf("=") + 1, args[i].length());
                    }
                    // handle RParms, dont parse them
                    if (args[i].toUpperCase().indexOf("RPARAMS") > 0)
                    {
                        // Stops collecting; no later argument is added until an NPARAMS argument
                        // turns collection back on.
                        bParseParms = false;
                    }
                    if (bParseParms)
                    {
                        // charAt(0) throws on an empty argument; the catch below then logs it and
                        // NotesInit is not called.
                        if (args[i].charAt(0) == '/' || args[i].charAt(0) == '-')
                        {
                            commandLineString += " " + args[i];
                        }
                        else
                        {
                            if (args[i].charAt(0) == '=')
                            {
                                // Arguments starting with '=' are quoted; for example, =a b is
                                // appended as " \"=a b\"".
                                commandLineString += " \"" + args[i] + "\"";
                            }
                            else
                            {
                                commandLineString += " " + args[i];
                            }
                        }
                    }
                    // start parms parsing after NParams has been found
                    if (args[i].toUpperCase().indexOf("NPARAMS") > 0)
                    {
                        // Set after the checks above, so the NPARAMS argument itself is never
                        // appended; collection starts with the next argument.
                        bParseParms = true;
                    }
                }

                // Encoded with the platform default charset.
                commandLineArgs = commandLineString.getBytes();
            }

            if (_logger.isLoggable(Level.FINEST))
                _logger.logp(Level.FINEST, CLASS_NAME, METHOD_NAME, "calling getNotesInitTerm..");

            //get the instance of NotesInitTerm
            _notesInit = NotesInitTerm.getNotesInitTerm();
            if (_notesInit == null)
            {
                _logger.exiting(CLASS_NAME, METHOD_NAME, "getNotesInitTerm returned null, init failed");
                return result;
            }

            if (_logger.isLoggable(Level.FINEST))
                _logger.logp(Level.FINEST, CLASS_NAME, METHOD_NAME, "calling getNotesPath()");

            // get notes path:
            notesPath = _notesInit.getNotesPath();
            boolean federatedEnabled = isFederatedEnabled();
            if (_logger.isLoggable(Level.FINEST))
                _logger.logp(Level.FINEST, CLASS_NAME, METHOD_NAME, "isFederationEnabled?" + federatedEnabled);

            //calling native NotesInit:
            if (_logger.isLoggable(Level.FINEST))
                _logger.logp(Level.FINEST, CLASS_NAME, METHOD_NAME, "calling NotesInit(), get Active Shell Handle: " + activeShellHandle);

            // NFLResponseAndError receives the native response or error; the returned status is
            // logged and returned.
            result = NotesInitTerm.NotesInit(activeShellHandle, notesPath, commandLineArgs, federatedEnabled, NFLResponseAndError);
            if (_logger.isLoggable(Level.FINEST))
                _logger.logp(Level.FINEST, CLASS_NAME, METHOD_NAME, "NotesInit() returned error=" + result);
        }
        catch (Throwable t)
        {
            // Errors are logged; callers get -1, or the status NotesInit returned before the error.
            _logger.logp(Level.SEVERE, CLASS_NAME, METHOD_NAME, Messages.error_init_notes, t);
        }

        _logger.exiting(CLASS_NAME, METHOD_NAME);
        return result;
    }


    /**
	 * Terminates Notes, through native code NotesTerm.
	 * 
	 */
	public void terminateNotes()
    {
        final String METHOD_NAME = "terminateNotes";
        _logger.entering(CLASS_NAME, METHOD_NAME);

        try
        {
            // Reuses the instance from initializeNotes if there is one. NotesTerm is static, so
            // the lookup only confirms that a platform instance exists.
            if (_notesInit == null)
            {
                _notesInit = NotesInitTerm.getNotesInitTerm();
                if (_notesInit == null)
                {
                    _logger.exiting(CLASS_NAME, METHOD_NAME, "getNotesInitTerm returned null, term failed");
                    return;
                }
            }

            NotesInitTerm.NotesTerm();
        }
        catch (Throwable t)
        {
            _logger.logp(Level.SEVERE, CLASS_NAME, METHOD_NAME, Messages.error_term_notes, t);
        }

        _logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
	 * Checks whether the system property notes.federatedlogin was set to true.
	 */
	private boolean isFederatedEnabled()
    {
        // Reads the system property; only "true", in any case, enables it, and an unset property
        // gives false.
        return Boolean.getBoolean("notes.federatedlogin");
    }
    
    
    /**
     * getIDPInformation
     * 
     * @return long, status
     */
    public long getIDPInformation()
    {        
    	final String METHOD_NAME = "getIDPInformation";
        _logger.entering(CLASS_NAME, METHOD_NAME);

        // Stays -1 when no platform instance exists or a Throwable is caught.
        long result = -1;
        
        try
        {
        	_notesInit = NotesInitTerm.getNotesInitTerm();
        	
            if (_notesInit == null)
            {
                _logger.exiting(CLASS_NAME, METHOD_NAME, "getNotesInitTerm returned null");
                return result;
            }
            
            //need to initialize Notes system firts, then read the IDP info
            if (!NotesInitTerm.isLibraryLoaded())
            {
                //calling initializeNotes() will result in the init of the 
                //Notes system, and as a side effect, the IDP info also gets
                //loaded.
                result = initializeNotes();
            }
            else
            {
                //Notes system already initialized, just get the IDP info.
                //IDP info gets written in the Object[]
                result = NotesInitTerm.GetIdPInfo(NFLResponseAndError);
                if (_logger.isLoggable(Level.FINEST))
                {
                    _logger.logp(Level.FINEST, CLASS_NAME, METHOD_NAME, "GetIdPInfo() returned error status=" + result);
                }
            }
        }
        catch (Throwable t) 
        {
            _logger.logp(Level.SEVERE, CLASS_NAME, METHOD_NAME, Messages.error_getidpinfo_notes, t);
        }
        
        _logger.exiting(CLASS_NAME, METHOD_NAME);

        return result;
    }
}
