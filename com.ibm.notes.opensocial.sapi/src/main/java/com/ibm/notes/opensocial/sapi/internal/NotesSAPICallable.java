package com.ibm.notes.opensocial.sapi.internal;

import java.util.concurrent.Callable;

import lotus.domino.Session;

/**
 * Proxy an action into the Notes thread and wait for it to complete.
 * 
 * Using this will execute the runIt() method on T but will first be wrapped
 * by a NotesJob. That job will be queued to the Notes Thread. The method 
 * will return when runIt() is complete.
 * 
 * Note that while this proxies execution into the Notes thread, allowing
 * API that are not multi-threaded to be called, the method CALLER will 
 * still be blocked while waiting for the computation to complete.
 *
 */
public abstract class NotesSAPICallable<T> implements Callable<T> {

  private static final String JOB_KEY = "job.sapi.callable";

  /**
   * Queue the action to the Notes thread and return when computation is complete.
   * @return T, the return value of runIt()
   */
  @Override
  public T call() throws Exception {
    // The job name comes from the resource bundle. A missing key throws MissingResourceException
    // before anything is scheduled.
    SAPINotesJob<T> job = new SAPINotesJob<T>(SAPIPlugin.getResourceString(JOB_KEY), this);
    job.schedule();
    // join() blocks this thread until the Notes thread finishes runIt(). Without it, getData()
    // would read the result field before it has been set.
    job.join();
    
    // Returns whatever runIt() returned, including null.
    return job.getData();
  }

  /**
   * The callable assigned to NotesJob. Implementation should
   * perform the act of the service using the passed session and
   * return something useful.
   * 
   * @param session The Notes session on the Notes thread
   * @return T the data object the execute service would be expected
   * to return
   */
  public abstract T runIt(Session session);
}
