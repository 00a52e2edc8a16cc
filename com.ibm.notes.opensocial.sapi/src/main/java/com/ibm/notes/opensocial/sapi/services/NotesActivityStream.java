/*
 * Implements the OpenSocial activity stream service but refuses every operation. Each of its six
 * methods throws a ProtocolException with HTTP status 400 and a message looked up from the
 * plugin's resource bundle. No Future is ever returned, so callers see the failure right away, at
 * call time.
 */
package com.ibm.notes.opensocial.sapi.services;

import com.ibm.fiesta.commons.sapi.SAPIExecutor;
import com.ibm.notes.opensocial.sapi.internal.SAPIPlugin;

import java.util.Set;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletResponse;

import org.apache.shindig.auth.SecurityToken;
import org.apache.shindig.protocol.ProtocolException;
import org.apache.shindig.protocol.RestfulCollection;
import org.apache.shindig.social.opensocial.model.ActivityEntry;
import org.apache.shindig.social.opensocial.spi.ActivityStreamService;
import org.apache.shindig.social.opensocial.spi.CollectionOptions;
import org.apache.shindig.social.opensocial.spi.GroupId;
import org.apache.shindig.social.opensocial.spi.UserId;

/**
 * Activity stream service; every operation is not implemented.
 *
 */
public class NotesActivityStream extends SAPIExecutor implements ActivityStreamService {

	/**
	 * Resource bundle key shared by all six methods. If it is missing from the bundle, the lookup
	 * throws before any ProtocolException is built.
	 */
	private static final String NOT_IMPLEMENTED_KEY = "warn.sapi.notimplemented";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Future<ActivityEntry> createActivityEntry(UserId userId,
			GroupId groupId, String appId, Set<String> fields,
			ActivityEntry activity, SecurityToken token)
			throws ProtocolException {
		// The message lookup runs first, so a bundle problem shows up as MissingResourceException
		// instead of the 400 error.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Future<Void> deleteActivityEntries(UserId userId, GroupId groupId,
			String appId, Set<String> activityIds, SecurityToken token)
			throws ProtocolException {
		// Deleting entries is refused the same way, and the activity ids are never read.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Future<RestfulCollection<ActivityEntry>> getActivityEntries(
			Set<UserId> userId, GroupId groupId, String appId,
			Set<String> fields, CollectionOptions options, SecurityToken token)
			throws ProtocolException {
		// Multi-user listing: none of the user ids, the group or the collection options are
		// inspected.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Future<RestfulCollection<ActivityEntry>> getActivityEntries(
			UserId userId, GroupId groupId, String appId, Set<String> fields,
			CollectionOptions options, Set<String> activityIds,
			SecurityToken token) throws ProtocolException {
		// Lookup by explicit activity ids is rejected the same way as the multi-user overload
		// above.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Future<ActivityEntry> getActivityEntry(UserId userId,
			GroupId groupId, String appId, Set<String> fields,
			String activityId, SecurityToken token) throws ProtocolException {
		// A single-entry fetch gets the same 400 response whatever the activityId.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Future<ActivityEntry> updateActivityEntry(UserId userId,
			GroupId groupId, String appId, Set<String> fields,
			ActivityEntry activity, String activityId, SecurityToken token)
			throws ProtocolException {
		// Updates are refused too, so the passed activity object is never used.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

}
