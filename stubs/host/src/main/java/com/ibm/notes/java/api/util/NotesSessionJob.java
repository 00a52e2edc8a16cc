/*
 * Stand-in for the mail client's session job: a Job that runs its work with a session of the current user
 * on the mail store, one such job at a time (the client core's single back-end thread).
 */
package com.ibm.notes.java.api.util;

import com.ibm.fiesta.commons.NotesJarUtils;
import lotus.domino.Base;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.notes.NotesThread;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

public abstract class NotesSessionJob extends Job {
    private static final ISchedulingRule BACK_END = new ISchedulingRule() {
        @Override
        public boolean contains(ISchedulingRule rule) {
            return rule == this;
        }

        @Override
        public boolean isConflicting(ISchedulingRule rule) {
            return rule == this;
        }
    };

    public NotesSessionJob(String name) {
        super(name);
        setRule(BACK_END);
    }

    protected abstract IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException;

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        NotesThread.sinitThread();
        Session session = null;
        try {
            session = NotesFactory.createSession();
            return runInNotesThread(session, monitor);
        } catch (NotesException e) {
            return Status.error(getName() + ": " + e.getMessage(), e);
        } finally {
            NotesJarUtils.release(new Base[] {session});
            NotesThread.stermThread();
        }
    }
}
