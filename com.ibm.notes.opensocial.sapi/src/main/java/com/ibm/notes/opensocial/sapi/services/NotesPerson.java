/*
 * Serves OpenSocial person lookups from the local Notes session. getPerson wraps its work in a
 * NotesSAPICallable and submits it to the executor from SAPIExecutor. When the executor runs it,
 * call() schedules a Notes job and blocks until runIt has filled in a Person on the Notes thread.
 * Listing people and updating a person are rejected with HTTP 400.
 */
package com.ibm.notes.opensocial.sapi.services;

import com.google.common.collect.Lists;
import com.ibm.fiesta.commons.NotesJarUtils;
import com.ibm.fiesta.commons.internal.Messages;
import com.ibm.fiesta.commons.sapi.SAPIExecutor;
import com.ibm.notes.opensocial.sapi.internal.NotesSAPICallable;
import com.ibm.notes.opensocial.sapi.internal.SAPIPlugin;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import lotus.domino.Base;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.shindig.auth.SecurityToken;
import org.apache.shindig.protocol.ProtocolException;
import org.apache.shindig.protocol.RestfulCollection;
import org.apache.shindig.social.core.model.ListFieldImpl;
import org.apache.shindig.social.core.model.NameImpl;
import org.apache.shindig.social.core.model.PersonImpl;
import org.apache.shindig.social.opensocial.model.ListField;
import org.apache.shindig.social.opensocial.model.Name;
import org.apache.shindig.social.opensocial.model.Person;
import org.apache.shindig.social.opensocial.spi.CollectionOptions;
import org.apache.shindig.social.opensocial.spi.GroupId;
import org.apache.shindig.social.opensocial.spi.PersonService;
import org.apache.shindig.social.opensocial.spi.UserId;

/**
 * Person service backed by the current Notes session.
 *
 */
public class NotesPerson extends SAPIExecutor implements PersonService {

	private static Logger logger = SAPIPlugin.getLogger();
	
	private static final String NOT_IMPLEMENTED_KEY = "warn.sapi.notimplemented";
	private static final String GET_PERSON_KEY = "warn.notesperson.getperson";

	/**
	 * Get a person to be represented by this service
	 */
	@Override
	public Future<Person> getPerson(final UserId userId, final Set<String> fields, 
			final SecurityToken token) throws ProtocolException {
		
		// The parameters are final because the anonymous callable reads them later, on another
		// thread.
		NotesSAPICallable<Person> callable = new NotesSAPICallable<Person>() {

			@Override
			public Person runIt(Session session) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST,
							new StringBuilder("Getting person data for user with id: ")
									.append(userId.getUserId()).toString());
				}
				
				Person person = new PersonImpl();
				try {
					// Any type other than a literal userId is filled in from the session user; a
					// literal id gives back an empty PersonImpl.
					if (userId.getType() != UserId.Type.userId) {
						Name name = new NameImpl();
						name.setFormatted(session.getCommonUserName());
						person.setName(name);
						person.setEmails(createViewerEmailList(session));
						// getUserId(token) resolves viewer or owner through the token, so the id
						// matches the security context.
						person.setId(userId.getUserId(token));
					}
				} catch (NotesException e) {
					// A Notes failure is logged and swallowed. Fields set before the failure stay
					// set, so the person may be only partly filled.
					if (logger.isLoggable(Level.WARNING)) {
						logger.log(Level.WARNING, GET_PERSON_KEY, e);
					}
				}
				return person;
			}
		};
		
		// The returned Future completes only after the Notes job finishes, because call() joins
		// the job.
		return getExecutorService().submit(callable);
		
	}

	@Override
	public Future<RestfulCollection<Person>> getPeople(Set<UserId> userIds, GroupId groupId,
			CollectionOptions options, Set<String> fields, SecurityToken token)
			throws ProtocolException {
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * Not supported
	 */
	@Override
	public Future<Person> updatePerson(UserId userId, Person person, SecurityToken token)
			throws ProtocolException {
		// Unlike the other rejections, this message comes from Messages rather than the plugin
		// bundle.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, Messages.NotImplemented);
	}

	/**
	 * Builds a one-element list holding the session user's RFC 821 address, tagged work and marked
	 * primary.
	 */
	private List<ListField> createViewerEmailList(Session session) throws NotesException {
		lotus.domino.Name userNameObject = session.getUserNameObject();
		
		ListField email = new ListFieldImpl("work", userNameObject.getAddr821());
		email.setPrimary(true);
		
		List<ListField> emails = Lists.newArrayList();
		emails.add(email);
		
		// Releases the Notes name object once its address has been read; the list keeps only the
		// extracted string.
		NotesJarUtils.release(new Base[]{userNameObject});
		
		return emails;
	}

}
