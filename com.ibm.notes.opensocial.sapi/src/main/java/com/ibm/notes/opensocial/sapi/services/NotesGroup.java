package com.ibm.notes.opensocial.sapi.services;

import com.ibm.fiesta.commons.sapi.SAPIExecutor;

import java.util.Set;
import java.util.concurrent.Future;

import org.apache.shindig.auth.SecurityToken;
import org.apache.shindig.protocol.RestfulCollection;
import org.apache.shindig.social.opensocial.model.Group;
import org.apache.shindig.social.opensocial.spi.CollectionOptions;
import org.apache.shindig.social.opensocial.spi.GroupService;
import org.apache.shindig.social.opensocial.spi.UserId;

/**
 * Group service; groups are not supported.
 *
 */
public class NotesGroup extends SAPIExecutor implements GroupService {

	/**
	 * Not Implemented
	 * @return null
	 */
	@Override
	public Future<RestfulCollection<Group>> getGroups(UserId userId, CollectionOptions options,
			Set<String> fields, SecurityToken token) {
		// Not supported
		return null;
	}

}
