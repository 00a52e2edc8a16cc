/*
 * Implements the OpenSocial message service without supporting any operation. All eight methods,
 * covering message collections and single messages, throw a ProtocolException with HTTP status
 * 400. The error text comes from the plugin resource bundle through the shared key, and no
 * argument is read, so nothing reaches Notes.
 */
package com.ibm.notes.opensocial.sapi.services;

import com.ibm.fiesta.commons.sapi.SAPIExecutor;
import com.ibm.notes.opensocial.sapi.internal.SAPIPlugin;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletResponse;

import org.apache.shindig.auth.SecurityToken;
import org.apache.shindig.protocol.ProtocolException;
import org.apache.shindig.protocol.RestfulCollection;
import org.apache.shindig.social.opensocial.model.Message;
import org.apache.shindig.social.opensocial.model.MessageCollection;
import org.apache.shindig.social.opensocial.spi.CollectionOptions;
import org.apache.shindig.social.opensocial.spi.MessageService;
import org.apache.shindig.social.opensocial.spi.UserId;

/**
 * IBM Notes messages.
 *
 */
public class NotesMessage extends SAPIExecutor implements MessageService {

	/**
	 * Key into the plugin bundle. Changing it needs a matching bundle entry, or every method here
	 * fails with MissingResourceException.
	 */
	private static final String NOT_IMPLEMENTED_KEY = "warn.sapi.notimplemented";

	/**
	 * Not implemented messages
	 */
	@Override
	public Future<MessageCollection> createMessageCollection(UserId userId,
			MessageCollection msg, SecurityToken token) throws ProtocolException {
		// Creating a collection is refused, and the msg argument is never read.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * Not implemented
	 */
	@Override
	public Future<RestfulCollection<MessageCollection>> getMessageCollections(UserId userId,
			Set<String> fields, CollectionOptions options, SecurityToken token)
			throws ProtocolException {
		// Listing collections returns no Future at all; the caller gets the exception directly.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * Not implemented
	 */
	@Override
	public Future<Void> deleteMessageCollection(UserId userId, String msgCollId, SecurityToken token)
			throws ProtocolException {
		// Deletion is refused for any msgCollId, including null.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * Not implemented
	 */
	@Override
	public Future<Void> modifyMessageCollection(UserId userId, MessageCollection msg,
			SecurityToken token) throws ProtocolException {
		// Changing a collection gets the same 400 response.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * Not implemented
	 */
	@Override
	public Future<Void> createMessage(UserId userId, String msgCollId, String appId, Message msg,
			SecurityToken token) throws ProtocolException {
		// Messages cannot be created in any collection; msgCollId and appId are ignored.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * Not implemented
	 */
	@Override
	public Future<RestfulCollection<Message>> getMessages(UserId userId, String msgCollId,
			Set<String> fields, List<String> msgIds, CollectionOptions options, SecurityToken token)
			throws ProtocolException {
		// Fetching messages ignores both msgIds and the paging options.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * Not implemented
	 */
	@Override
	public Future<Void> deleteMessages(UserId userId, String msgCollId,
			List<String> ids, SecurityToken token) throws ProtocolException {
		// Bulk delete is refused even when the ids list is empty.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

	/**
	 * Not implemented
	 */
	@Override
	public Future<Void> modifyMessage(UserId userId, String msgCollId, String id, Message msg,
			SecurityToken token) throws ProtocolException {
		// Changing a single message is rejected like every other operation here.
		throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
	}

}
