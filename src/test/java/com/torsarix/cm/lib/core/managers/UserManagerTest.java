package com.torsarix.cm.lib.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.torsarix.cm.lib.core.beans.User;
import com.torsarix.cm.lib.core.exceptions.UserAlreadyExistsException;
import com.torsarix.cm.lib.core.exceptions.UserTooLongException;

import org.apache.http.auth.InvalidCredentialsException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The account calls against the user API stand-in (stubs/server/eamuser.py). */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final UserManager users = new UserManager();

	@Before
	public void reset() throws Exception {
		HttpUtils.getUrl("https://users.api.example/__reset");
	}

	static User.Credential credential(String user, String password) {
		User.Credential credential = new User.Credential();
		credential.setType("USER_NAME");
		credential.setUserName(user);
		credential.setPassword(password);
		return credential;
	}

	private static User newUser(String name) {
		User user = new User();
		user.setCredentials(Collections.singletonList(credential(name, "s3cret")));
		return user;
	}

	@Test
	public void aRegisteredUserSignsInAndIsReadBack() throws Exception {
		User dave = newUser("dave");
		User.Contact contact = new User.Contact();
		contact.setContactTypeName("PRIMARY");
		contact.setFullName("Dave Example");
		contact.setEmail("dave@example.org");
		contact.setCity("Springfield");
		dave.setContacts(Collections.singletonList(contact));
		dave.setBillingDetails(new User.BillingDetails("EUR", "standard", "monthly"));
		String uuid = users.createUser(dave);

		users.storeUserCredential(app, credential("dave", "s3cret"));
		assertEquals("dave", users.getStoredUserCredential(app).getUserName());
		assertTrue(users.validateStoredUser(app));
		User read = users.getUser(app);
		assertEquals(uuid, read.getUuid());
		assertEquals("dave", read.getCredentials().get(0).getUserName());
		assertEquals("ACTIVE", read.getAccountStatus());
		assertEquals("EUR", read.getBillingDetails().getCurrency());
		User.Contact readContact = read.getContacts().get(0);
		assertEquals("PRIMARY Dave Example dave@example.org Springfield", readContact.getContactTypeName() + " "
				+ readContact.getFullName() + " " + readContact.getEmail() + " " + readContact.getCity());
	}

	@Test
	public void anUpdateWithoutAccountStatusIsSaved() throws Exception {
		users.storeUserCredential(app, credential("alice", "secret"));
		User changes = new User();
		changes.setExternalID("ext-7");
		changes.setAcceptCommunications(true);
		changes.setAccountAttributes(Collections.singletonList(new User.AccountAttribute("newsletter", "weekly")));
		assertTrue(users.updateUser(app, changes));

		User read = users.getUser(app);
		assertEquals("ext-7", read.getExternalID());
		assertTrue(read.isAcceptCommunications());
		assertEquals("weekly", read.getAccountAttributes().get(0).getValue());
	}

	@Test
	public void refusedRegistrationsAndSignInsRaiseTheirExceptions() throws Exception {
		try {
			users.createUser(newUser("alice"));
			fail("alice registered twice");
		} catch (UserAlreadyExistsException expected) {
		}
		try {
			users.createUser(newUser(new String(new char[65]).replace('\0', 'x')));
			fail("a too long user name was registered");
		} catch (UserTooLongException expected) {
		}
		expectRefused(); // nothing stored
		users.storeUserCredential(app, credential("alice", "wrong"));
		expectRefused();
		users.storeUserCredential(app, credential("nobody", "secret"));
		expectRefused();
	}

	private void expectRefused() throws Exception {
		try {
			users.validateStoredUser(app);
			fail("the stored credentials were accepted");
		} catch (InvalidCredentialsException expected) {
		}
	}
}
