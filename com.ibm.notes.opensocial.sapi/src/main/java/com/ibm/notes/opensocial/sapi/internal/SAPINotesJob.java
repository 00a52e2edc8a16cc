package com.ibm.notes.opensocial.sapi.internal;

import com.ibm.notes.java.api.util.NotesSessionJob;

import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Wrapper for running a callable on the Notes thread. This
 * class is invoked by <code>NotesSAPICallable</code> and will
 * call the callable from the Notes thread.
 * 
 * @param <T> data that the call would normally return
 *
 */
public class SAPINotesJob<T> extends NotesSessionJob {

	private T data;
	private NotesSAPICallable<T> callable;
	
	public SAPINotesJob(String name, NotesSAPICallable<T> callable) {
		super(name);
		this.callable = callable;
	}

	/**
	 * Fire the callable to run in the Notes thread
	 */
	@Override
	protected IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException {
		// The result is kept in a field so the thread that joined this job can read it afterwards.
		data = callable.runIt(session);
		return Status.OK_STATUS;
	}

	/**
	 * Only meaningful after the job has finished. Before runIt() completes, this returns the
	 * field's default of null.
	 */
	public T getData() {
		return data;
	}
}
