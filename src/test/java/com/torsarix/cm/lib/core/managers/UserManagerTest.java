/*
 * Exercises UserManager's account calls against the user service, which is reset before each test:
 * registering a full profile and reading it back, the nonce in login requests, updating a
 * signed-in user, and the exceptions raised for duplicate names, over-long names and bad or
 * missing stored credentials. The credential helper builds a USER_NAME credential and is shared
 * with BillingManagerTest for signing in; newUser wraps one in an otherwise empty User. Read,
 * validate and update calls act on whichever credentials were last stored in the application.
 */
package com.torsarix.cm.lib.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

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
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The account calls against the user API stand-in (stubs/server/eamuser.py). */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final UserManager users = new UserManager();

	@Before
	public void reset() throws Exception {
		// Resets the accounts so a user registered by one test, such as dave, is not already taken
		// in the next.
		HttpUtils.getUrl("https://users.api.example/__reset");
	}

	static User.Credential credential(String user, String password) {
		User.Credential credential = new User.Credential();
		credential.setType("USER_NAME");
		credential.setUserName(user);
		credential.setPassword(password);
		return credential;
	}

	/**
	 * Every user registered through here gets the password s3cret, which the later sign-in as dave
	 * relies on.
	 */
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
		User.TaxIdentifier taxIdentifier = new User.TaxIdentifier();
		taxIdentifier.setTaxNumberTypeName("NIF");
		taxIdentifier.setTaxNumber("12345678Z");
		dave.setTaxIdentifiers(Collections.singletonList(taxIdentifier));
		User.PaymentDetail payment = new User.PaymentDetail();
		payment.setPaymentSystemName("CARD");
		payment.setValue("4111");
		dave.setPaymentDetails(Collections.singletonList(payment));
		// createUser returns the new account's UUID, compared later with the one read back through
		// the stored credentials.
		String uuid = users.createUser(dave);

		users.storeUserCredential(app, credential("dave", "s3cret"));
		assertEquals("dave", users.getStoredUserCredential(app).getUserName());
		// validateStoredUser gives true on success; on refusal it throws
		// InvalidCredentialsException instead, as expectRefused checks.
		assertTrue(users.validateStoredUser(app));
		User read = users.getUser(app);
		assertEquals(uuid, read.getUuid());
		assertEquals("dave", read.getCredentials().get(0).getUserName());
		assertEquals("ACTIVE", read.getAccountStatus());
		assertEquals("EUR", read.getBillingDetails().getCurrency());
		User.Contact readContact = read.getContacts().get(0);
		assertEquals("PRIMARY Dave Example dave@example.org Springfield", readContact.getContactTypeName() + " "
				+ readContact.getFullName() + " " + readContact.getEmail() + " " + readContact.getCity());
		// The fields and comments that were never given are left out of the answer.
		assertNull(readContact.getFax());
		// Concatenating turns the absent comments into the string null, so one compare covers all
		// three fields.
		assertEquals("CARD 4111 null", read.getPaymentDetails().get(0).getPaymentSystemName() + " "
				+ read.getPaymentDetails().get(0).getValue() + " " + read.getPaymentDetails().get(0).getComments());
		assertEquals("NIF 12345678Z", read.getTaxIdentifiers().get(0).getTaxNumberTypeName() + " "
				+ read.getTaxIdentifiers().get(0).getTaxNumber());
	}

	@Test
	public void eachRequestCarriesItsOwnSixteenByteNonce() throws Exception {
		Set<String> nonces = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			// Finds the first occurrence of Nonce, skips the rest of that tag up to its closing
			// bracket and captures the element's text up to the next tag.
			Matcher nonce = Pattern.compile("Nonce[^>]*>([^<]+)<").matcher(
					users.getUserServicesManager().createLoginRequest(credential("alice", "secret")));
			assertTrue(nonce.find());
			// The captured text is Base64 and must decode to 16 characters.
			String bytes = new String(Base64.decode(nonce.group(1), Base64.DEFAULT), "UTF-8");
			assertEquals(16, bytes.length());
			nonces.add(bytes);
		}
		// A set of size two means the two requests carried different nonces.
		assertEquals(2, nonces.size());
	}

	@Test
	public void anUpdateWithoutAccountStatusIsSaved() throws Exception {
		// After a reset the service already holds alice/secret, which this test and the duplicate
		// registration below rely on.
		users.storeUserCredential(app, credential("alice", "secret"));
		User changes = new User();
		changes.setExternalID("ext-7");
		changes.setAcceptCommunications(true);
		changes.setAccountAttributes(Collections.singletonList(new User.AccountAttribute("newsletter", "weekly")));
		// The change sets no account status; updateUser returns true once saved, and the read-back
		// confirms each changed field.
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
			// new char[65] holds 65 NUL characters, replaced to give a 65-character name of x.
			users.createUser(newUser(new String(new char[65]).replace('\0', 'x')));
			fail("a too long user name was registered");
		} catch (UserTooLongException expected) {
		}
		// Refusal is checked three ways: nothing stored, a wrong password for alice, and a user
		// the service does not know.
		expectRefused(); // nothing stored
		users.storeUserCredential(app, credential("alice", "wrong"));
		expectRefused();
		users.storeUserCredential(app, credential("nobody", "secret"));
		expectRefused();
	}

	/**
	 * Only InvalidCredentialsException counts as refused; a normal return, true or false, fails
	 * the test.
	 */
	private void expectRefused() throws Exception {
		try {
			users.validateStoredUser(app);
			fail("the stored credentials were accepted");
		} catch (InvalidCredentialsException expected) {
		}
	}
}
