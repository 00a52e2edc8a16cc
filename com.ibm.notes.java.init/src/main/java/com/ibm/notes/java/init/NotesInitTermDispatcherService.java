package com.ibm.notes.java.init;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class allows to dispatch asynchronous and synchronous messages into the RCP system. Typicaly, this class is used in conjunction
 * with the NotesInitTerm.
 * 
 */
public class NotesInitTermDispatcherService
{

    private static final String CLASSNAME = NotesInitTermDispatcherService.class.getName();
    private static Logger logger = Logger.getLogger(NotesInitTermDispatcherService.class.getPackage().getName());
    /**
     * Maps event type to its listeners in the order they were added. Hashtable locks each single
     * call; the lists inside are plain ArrayLists.
     */
    private static Hashtable<Integer, List<NotesInitTermListener>> s_map = new Hashtable<Integer, List<NotesInitTermListener>>();
    private static NotesInitTermDispatcherService s_instance = null;
    /**
     * Set when a request carries refData and cleared once a reply is posted, so at most one
     * default reply is sent per request.
     */
    private static boolean s_synchResponseNeeded = false;

    /**
     * Returned by postSynchMessage: 101 when the native reply call throws, 102 when refData is
     * null.
     */
    public static final int DISPATCHER_SERVICE_ERROR = 101;
    public static final int INVALID_ARGUMENT_ERROR = 102;

    // Event types

    public static final int NOTES_FEDERATED_LOGIN_INFO = 65;

    // if the incoming refData starts with "NOREPLY" string, don't send
    // response back to native.
    final private static String NOREPLY = "NOREPLY";

    /**
     * @return nflsrv dispatcherservice instance
     */
    public static NotesInitTermDispatcherService getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new NotesInitTermDispatcherService();
        }
        return s_instance;
    }

    /**
     * Add listener on a specific eventType
     * 
     * @param eventType
     * @param listener
     */
    public void addListener(int eventType, NotesInitTermListener listener)
    {
        final String METHOD = "addListener";
        logger.entering(CLASSNAME, METHOD, "enter, eventType: " + eventType);

        // Null listeners are dropped here, so dispatch never calls handleEvent on null.
        if (listener == null)
        {
            if (logger.isLoggable(Level.FINEST))
            {
                logger.logp(Level.FINEST, CLASSNAME, METHOD, "Add null Listener will failed.."); //$NON-NLS-1$
            }
            return;
        }

        List<NotesInitTermListener> listeners = null;
        Integer intId = eventType;

        // The list for a type is created on the first add. Duplicates are not checked, so a
        // listener added twice gets each event twice.
        if (!s_map.containsKey(intId))
        {
            listeners = new ArrayList<NotesInitTermListener>(1);
        }
        else
        {
            listeners = s_map.get(intId);
        }

        listeners.add(listener);
        s_map.put(intId, listeners);

        logger.exiting(CLASSNAME, METHOD);

    }

    /**
     * remove listener for eventType
     * 
     * @param eventType
     * @param listener
     * @return whether the observer remove successfully. true---- remove successfully
     */
    public boolean removeListener(int eventType, NotesInitTermListener listener)
    {
        final String METHOD = "removeListener";
        logger.entering(CLASSNAME, METHOD, "enter, eventType: " + eventType);

        boolean ret = false;
        Integer intId = eventType;
        List<NotesInitTermListener> listeners = null;

        if (s_map != null && s_map.containsKey(intId))
        {
            listeners = s_map.get(intId);
            if (listener != null)
            {
                // ret becomes true only when the listener was in the list.
                ret = listeners.remove(listener);
            }
            // Drops the type once its last listener is gone, so sendEvent then logs it as having
            // no consumer.
            if (listeners.isEmpty())
            {
                s_map.remove(intId);
            }
        }
        logger.exiting(CLASSNAME, METHOD, "exit, removed?: " + ret);
        return ret;
    }

    /**
     * This method is used as callback function to dispatch a native expression to set a synchronous reply, or an async Event so the
     * RCP framework can call the correct Java component to execute.
     * 
     * @param eventType
     * 
     * @param refData
     *            String: the source to reply to native
     * @param xmlRequest
     */
    public static void sendEvent(int eventType, byte[] refData, byte[] xmlRequest)
    {
        final String METHOD = "sendEvent";

        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASSNAME, METHOD, "enter, eventType: " + eventType);

        // Any non-null refData, even an empty array, marks the request as waiting for a reply.
        if (refData != null)
        {
            s_synchResponseNeeded = true;
        }

        try
        {
            Integer intId = new Integer(eventType);
            NotesInitTermListener initTermListener = null;

            if (s_map != null)
            {
                if (s_map.containsKey(intId))
                {

                    List<NotesInitTermListener> listeners = new ArrayList<NotesInitTermListener>(s_map.get(intId));

                    // Listeners run on the calling thread in the order they were added, from a copy of
                    // the list, so one that removes itself skips none. The first one that throws stops
                    // the rest, but the reply step below still runs.
                    for (int i = 0; i < listeners.size(); i++)
                    {
                        Object obj = listeners.get(i);
                        if (obj instanceof NotesInitTermListener)
                        {

                            initTermListener = (NotesInitTermListener) obj;

                            NotesInitTermEvent nflEvent = new NotesInitTermEvent();
                            nflEvent.type = eventType;
                            nflEvent.data = xmlRequest;
                            nflEvent.refData = refData;

                            initTermListener.handleEvent(nflEvent);
                        }

                    }
                }
                else
                {
                    if (logger.isLoggable(Level.FINEST))
                        logger.logp(Level.FINEST, CLASSNAME, METHOD,
                                "We don't have any consumer of this event type : " + eventType); //$NON-NLS-1$
                }

            }

        }
        catch (Throwable t)
        {
            logger.logp(Level.SEVERE, CLASSNAME, METHOD, Messages.error_initterm_dispatcherservice_synchmsg_send, t);
        }

        // Decoded with the platform default charset only for the NOREPLY check and logging; for
        // example, refData "NOREPLY-1" suppresses the reply.
        String refDataString = refData != null ? new String(refData) : "";
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASSNAME, METHOD, "RefData which contains the Response Queue Name: " //$NON-NLS-1$
                    + refDataString);

        if (refDataString.startsWith(NOREPLY))
        {
            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLASSNAME, METHOD, "No need to send sync response! "); //$NON-NLS-1$
            s_synchResponseNeeded = false;
        }

        // A listener that already called postSynchMessage cleared this flag, so the null reply
        // here is only sent when no listener answered.
        if (s_synchResponseNeeded == true)
        {
            // need to postSynchMessage to native callback function.
            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLASSNAME, METHOD, "Need to postSynchMessage to : " //$NON-NLS-1$
                        + new String(refData));

            getInstance().postSynchMessage(refData, null);
            s_synchResponseNeeded = false; // reset the flag.
        }

        logger.exiting(CLASSNAME, METHOD);
    }

    /**
     * This method is use to send the stored response data to Notes.
     * 
     * @param refData
     * @param dataToReply
     * @return error error code
     */
    public int postSynchMessage(byte[] refData, byte[] dataToReply)
    {

        final String METHOD = "postSynchMessage";
        logger.entering(CLASSNAME, METHOD);

        int error = 0;

        // Clearing here tells sendEvent that a reply went out, so it skips its default reply.
        s_synchResponseNeeded = false;

        if (refData != null)
        {
            try
            {
                error = NotesInitTerm.replyDataToNotes(refData, dataToReply);
            }
            catch (Throwable t)
            {
                logger.logp(Level.SEVERE, CLASSNAME, METHOD, Messages.error_initterm_dispatcherservice_synchmsg_post, t);
                error = DISPATCHER_SERVICE_ERROR;
            }
            logger.exiting(CLASSNAME, METHOD);
            return error;
        }
        else
        {
            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLASSNAME, METHOD, "postSynchMessage ERROR! refdata is null");
            return INVALID_ARGUMENT_ERROR;
        }
    }
}
