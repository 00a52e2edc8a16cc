/*
 * Implements the OpenSocial app data service by rejecting all three operations. Reading, updating
 * and deleting per-person app data each throw a ProtocolException with HTTP 400 and a localized
 * message from the plugin bundle, without reading the arguments or opening any Notes session.
 */
package com.ibm.notes.opensocial.sapi.services;

import com.ibm.fiesta.commons.sapi.SAPIExecutor;
import com.ibm.notes.opensocial.sapi.internal.SAPIPlugin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletResponse;

import org.apache.shindig.auth.SecurityToken;
import org.apache.shindig.protocol.DataCollection;
import org.apache.shindig.protocol.ProtocolException;
import org.apache.shindig.social.opensocial.spi.AppDataService;
import org.apache.shindig.social.opensocial.spi.GroupId;
import org.apache.shindig.social.opensocial.spi.UserId;

/**
 * App data service; every operation is not implemented.
 *
 */
public class NotesAppData extends SAPIExecutor implements AppDataService {
	
	/**
	 * The same bundle key is used by the other unsupported services. If the key is missing, each
	 * call here fails with MissingResourceException instead.
	 */
	private static final String NOT_IMPLEMENTED_KEY = "warn.sapi.notimplemented";
	/**
	 * Not implemented
	 */
	@Override
	public Future<DataCollection> getPersonData(Set<UserId> userIds, GroupId groupId, String appId,
	      Set<String> fields, SecurityToken token) throws ProtocolException {
    // Reading is rejected before any user id is examined, so even an empty set gets 400.
    throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
  }

	/**
	 * Not implemented
	 */
  @Override
  public Future<Void> updatePersonData(UserId userId, GroupId groupId, String appId,
      Set<String> fields, Map<String, String> values, SecurityToken token)
      throws ProtocolException {
    // The values map is never applied, so no partial update can happen.
    throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
  }

	/**
	 * Not implemented
	 */
  @Override
  public Future<Void> deletePersonData(UserId userId, GroupId groupId, String appId,
      Set<String> fields, SecurityToken token) throws ProtocolException {
    throw new ProtocolException(HttpServletResponse.SC_BAD_REQUEST, SAPIPlugin.getResourceString(NOT_IMPLEMENTED_KEY));
  }

}
