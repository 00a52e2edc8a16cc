/*
 * Fetches the social services the gadget container binds and checks what its gadgets would get.
 * The person service answers me, viewer and owner with the mail store session's user name and
 * internet address, and answers an explicit user id with an empty person. Every other public
 * method of the message, activity stream, app data and person services fails with a 400 Not
 * implemented error, and the group service returns no groups.
 */
package tests.sapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rcp.opensocial.container.CommonContainer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import org.apache.shindig.auth.BasicSecurityToken;
import org.apache.shindig.auth.SecurityToken;
import org.apache.shindig.protocol.ProtocolException;
import org.apache.shindig.social.opensocial.model.ListField;
import org.apache.shindig.social.opensocial.model.Person;
import org.apache.shindig.social.opensocial.spi.ActivityStreamService;
import org.apache.shindig.social.opensocial.spi.AppDataService;
import org.apache.shindig.social.opensocial.spi.GroupService;
import org.apache.shindig.social.opensocial.spi.MessageService;
import org.apache.shindig.social.opensocial.spi.PersonService;
import org.apache.shindig.social.opensocial.spi.UserId;
import org.junit.jupiter.api.Test;
import stubs.host.mail.MailStore;

/** The social services the gadget container binds, as its gadgets' requests reach them. */
class SocialApiTest {
    /**
     * The owner and viewer ids differ, so each check can tell which one a user id type maps to;
     * the token's other fields are fixed values.
     */
    private final SecurityToken token = new BasicSecurityToken("owner-1", "viewer-1", "app", "", "app", "0", "ee", "app", null);

    @Test
    void peopleForMeViewerAndOwnerComeFromTheMailStoreSession() throws Exception {
        PersonService people = CommonContainer.getSocialService(PersonService.class);
        for (UserId.Type type : List.of(UserId.Type.me, UserId.Type.viewer, UserId.Type.owner)) {
            // getPerson returns a future; get waits for the person.
            Person p = people.getPerson(new UserId(type, null), Set.of(), token).get();
            assertEquals(MailStore.get().setting("CommonUserName"), p.getName().getFormatted());
            ListField email = p.getEmails().get(0);
            assertEquals(List.of("work", MailStore.get().setting("InternetAddress"), true), List.of(email.getType(), email.getValue(), email.getPrimary()));
            // owner maps to owner-1, and both me and viewer map to viewer-1.
            assertEquals(type == UserId.Type.owner ? "owner-1" : "viewer-1", p.getId(), type.toString());
        }
        Person other = people.getPerson(new UserId(UserId.Type.userId, "someone"), Set.of(), token).get();
        assertNull(other.getName(), "an explicit user id gives an empty person");
        assertNull(other.getId());
    }

    @Test
    void theOtherSocialCallsAnswerNotImplemented() throws Exception {
        PersonService people = CommonContainer.getSocialService(PersonService.class);
        for (Object service : List.of(CommonContainer.getSocialService(MessageService.class),
                CommonContainer.getSocialService(ActivityStreamService.class), CommonContainer.getSocialService(AppDataService.class), people)) {
            for (Method m : service.getClass().getDeclaredMethods()) {
                // Skips getPerson, synthetic methods and non-public methods.
                if (m.getName().equals("getPerson") || m.isSynthetic() || !java.lang.reflect.Modifier.isPublic(m.getModifiers())) continue;
                // Each method is called with every argument null; reflection wraps what the method
                // throws in InvocationTargetException, whose cause is then checked.
                Throwable t = assertThrows(InvocationTargetException.class, () -> m.invoke(service, new Object[m.getParameterCount()])).getCause();
                assertTrue(t instanceof ProtocolException, m + ": " + t);
                assertEquals(400, ((ProtocolException) t).getCode(), m.toString());
                assertEquals("Not implemented", t.getMessage(), m.toString());
            }
        }
        // getGroups answers null rather than throwing.
        assertNull(CommonContainer.getSocialService(GroupService.class).getGroups(new UserId(UserId.Type.me, null), null, Set.of(), token));
    }
}
