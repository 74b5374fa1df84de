/*
 * Runs the library's user account operations against the user web service: creating a user,
 * logging in with stored credentials, reading and updating the logged-in user, and keeping
 * credentials in the library configuration. Each network operation builds an XML request through
 * the held services manager and posts it to the user API URL from the shared CoreLibrary plus a
 * fixed path. The response text is then handed back to that manager for processing. Reading and
 * updating the user both call validateStoredUser first, so credentials must already have been
 * stored with storeUserCredential, or InvalidCredentialsException is thrown. Failures while
 * building, sending or parsing are rethrown as InternalErrorException, except during login, where
 * they only make the result false.
 */
package com.torsarix.cm.lib.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.User;
import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;
import com.torsarix.cm.lib.core.exceptions.UserAlreadyExistsException;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.cm.lib.core.utils.DLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.xml.sax.SAXException;

public class UserManager
{

    /**
     * Path appended to the user API URL for requests about the logged-in user; both getUser and
     * updateUser post here.
     */
    private static final String MY_USER_MANAGEMENT_URL = "/myUserManagement";

    /**
     * Path for the login request that validateStoredUser sends with the stored username and
     * password.
     */
    private static final String LOGIN_USER_MANAGEMENT_URL = "/myUserAuthentication";

    /**
     * Path for creating a user; only createUser posts here.
     */
    private static final String USER_MANAGEMENT_URL = "/userManagement";

    private static final String LOG_TAG = UserManager.class.getSimpleName();

    /**
     * Builds every request body and reads every response; it can be replaced through
     * setUserServicesManager, and each method uses whichever instance is set at the moment it
     * runs.
     */
    private UserServicesManager mUserServicesManager;

    /**
     * Default constructor.
     */
    public UserManager()
    {
        mUserServicesManager = new UserServicesManager();
    }

    /**
     * Creates a new user on the system.
     * @param newUser   user object that contains the credentials and additional user info
     * @return unique user ID
     * @throws InvalidInputException
     * @throws InternalErrorException
     * @throws UserAlreadyExistsException
     */
    public String createUser(User newUser) throws InvalidInputException, InternalErrorException, UserAlreadyExistsException
    {
        // Input is checked before any network work, so a null user or a user without credentials
        // never causes a request.
        if(newUser == null)
        {
            throw new InvalidInputException("User object cannot be null");
        }

        // An empty credential list is rejected the same way as a missing one; the fields inside
        // each credential are not checked here.
        if(newUser.getCredentials() == null || newUser.getCredentials().size() == 0)
        {
            throw new InvalidInputException("Credentials are not filled for this user object");
        }

        //Capture the URL
        HttpClient httpClient = new DefaultHttpClient();

        CoreLibrary coreLibrary = CoreLibrary.sharedInstance();

        // The base URL is read from the shared library on every call rather than kept in this
        // object, so a configuration change applies to the next request.
        URL libUrl = coreLibrary.getUserAPIURL();

        if(libUrl == null)
        {
            throw new InternalErrorException("User API URL is not configured in the library.");
        }

        HttpPost httpPost = new HttpPost(libUrl + USER_MANAGEMENT_URL);

        try
        {

            //Create request

            StringEntity se = new StringEntity(mUserServicesManager.createCreateUserRequest(newUser), HTTP.UTF_8);
            //Get response
            String response = mUserServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);

            Logger.logDebug(LOG_TAG, "CreateUser - CreateCreateUserRequest - Response: " + response);

            //Process response
            return mUserServicesManager.processCreateUserResponse(response);
        }catch(UnsupportedEncodingException e)
        {
            // UnsupportedEncodingException is a subclass of IOException, so its catch must come
            // first or the code does not compile. Only the listed checked exceptions are wrapped;
            // an InvalidInputException, UserAlreadyExistsException or InternalErrorException
            // thrown while building or processing passes to the caller unchanged.
            throw new InternalErrorException(e);
        }catch(IOException e)
        {
            throw new InternalErrorException(e);
        }catch(XPathExpressionException e)
        {
            throw new InternalErrorException(e);
        }catch(ParserConfigurationException e)
        {
            throw new InternalErrorException(e);
        }catch(SAXException e)
        {
            throw new InternalErrorException(e);
        }catch (TransformerException e) {
            throw new InternalErrorException(e);
        }

    }

    /**
     * Retrieves information about the current connected user.
     * @param context required for loading the stored user's credentials.
     * @return user object, or null if the stored credentials are not valid
     * @throws InvalidInputException
     * @throws InternalErrorException
     * @throws InvalidCredentialsException
     */
    public User getUser(Context context) throws InvalidInputException, InternalErrorException, InvalidCredentialsException
    {
        //Validate saved credentials
        if(validateStoredUser(context))
        {
            //Get user's configuration
            HttpClient httpClient = new DefaultHttpClient();

            CoreLibrary coreLibrary = CoreLibrary.sharedInstance();

            URL libUrl = coreLibrary.getUserAPIURL();

            if(libUrl == null)
            {
                throw new InternalErrorException("User API URL is not configured in the library.");
            }

            // The request is built only after validateStoredUser has returned true in this same
            // call; its builder takes no credentials of its own.
            HttpPost httpPost = new HttpPost(libUrl + MY_USER_MANAGEMENT_URL);

            //Create request
            try
            {
                // The body is encoded as UTF-8 when it becomes the POST entity.
                StringEntity se = new StringEntity(mUserServicesManager.createGetMyUserRequest(), HTTP.UTF_8);

                //Get response
                String response = mUserServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);

                Logger.logDebug(LOG_TAG, "GetUser - CreateGetMyUserRequest - Response: " + response);

                //Process response
                return mUserServicesManager.processGetMyUserResponse(response);

            }catch(IOException e)
            {
                throw new InternalErrorException(e);
            }catch(SAXException e)
            {
                throw new InternalErrorException(e);
            }catch(XPathExpressionException e)
            {
                throw new InternalErrorException(e);
            }catch(ParserConfigurationException e)
            {
                throw new InternalErrorException(e);
            }catch (TransformerException e) {
                throw new InternalErrorException(e);
            }

        }


        // Reached when validateStoredUser returns false, which covers both a rejected login and
        // any network or parsing failure during login; missing credentials throw instead of
        // getting here.
        return null;
    }

    /**
     * Stores the user credentials in the library configuration and flags them as saved
     * in shared preferences.
     * @param context
     * @param userCredential
     * @throws InvalidInputException
     * @throws InternalErrorException
     */
    public void storeUserCredential(Context context, User.Credential userCredential)
            throws InvalidInputException, InternalErrorException
    {
        if(userCredential == null)
        {
            throw new InvalidInputException("Credential object cannot be null");
        }

        // All three fields must be non-null; an empty string still passes this check.
        if(userCredential.getType() == null || userCredential.getUserName() == null ||
                userCredential.getPassword() == null)
        {
            throw new InvalidInputException("Credential fields cannot be null");
        }

        // Only the username and password are copied into the configuration; the type is checked
        // but not kept, and getStoredUserCredential always reports it as USER_NAME.
        CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(context);

        configuration.setUsername(userCredential.getUserName());
        configuration.setPassword(userCredential.getPassword());

        try {
            // The configuration is saved before the flag is set, so if saving throws IOException
            // the saved flag is never written and never claims credentials that were not stored.
            CoreLibrary.sharedInstance().saveConfiguration(context, configuration);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(HS20ProvManager.HS20ProvManagerCredentialsSavedFlag, true);
            // apply() changes the in-memory preferences at once and writes to disk in the
            // background, so a failed disk write is not reported to the caller.
            editor.apply();
        } catch (IOException e) {
            throw new InternalErrorException(e);
        }

    }

    /**
     * Returns the stored user's credential from the library configuration.
     * @param context
     * @return User.Credential
     */
    public User.Credential getStoredUserCredential(Context context) {
        // Reads the configuration on every call and makes no server check; username and password
        // are null when nothing has been stored.
        CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(context);

        User.Credential credential = new User.Credential();
        // The same type string that validateStoredUser puts in its login credential.
        credential.setType("USER_NAME");
        credential.setUserName(configuration.getUsername());
        credential.setPassword(configuration.getPassword());

        return credential;
    }



    /**
     * Validates (logins) the user by using the stored credentials.
     * @param context used for loading the library configuration.
     * @return true if the stored credentials are verified, else false.
     * @throws InvalidInputException
     * @throws InternalErrorException
     * @throws InvalidCredentialsException if there are no stored credentials
     */
    public boolean validateStoredUser(Context context) throws InvalidInputException, InternalErrorException, InvalidCredentialsException
    {
        CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(context);

        String username = configuration.getUsername();
        String password = configuration.getPassword();

        // Either value missing counts as no stored credentials; this throws instead of returning
        // false, so callers can tell nothing stored apart from a failed login.
        if (username == null || password == null) {
            throw new InvalidCredentialsException("There are no stored credentials.");
        }

        User.Credential userCredentials = new User.Credential();
        userCredentials.setType("USER_NAME");
        userCredentials.setUserName(username);
        userCredentials.setPassword(password);

        //Get user's configuration
        HttpClient httpClient = new DefaultHttpClient();

        CoreLibrary coreLibrary = CoreLibrary.sharedInstance();

        URL libUrl = coreLibrary.getUserAPIURL();

        if (libUrl == null) {
            throw new InternalErrorException("User API URL is not configured in the library.");
        }

        // A new client and POST are made for each login, so nothing from an earlier request is
        // reused.
        HttpPost httpPost = new HttpPost(libUrl + LOGIN_USER_MANAGEMENT_URL);

        //Create request
        boolean validCredentials = false;
        // Unlike the other network methods here, every caught failure in this block is only logged
        // and the method goes on to return false, so to a caller a network outage looks the same
        // as rejected credentials.
        try {
            // The login request carries the credential rebuilt from the configuration with type
            // USER_NAME.
            StringEntity se = new StringEntity(mUserServicesManager.createLoginRequest(userCredentials), HTTP.UTF_8);

            //Get response
            String response = mUserServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);

            Logger.logDebug(LOG_TAG, "ValidateStoredUser - CreateLoginRequest - Response: " + response);

            // If we are successfully logged in then true, else false
            validCredentials = mUserServicesManager.processLoginResponse(response);
        } catch (ParserConfigurationException e) {
            DLog.e("Exception", "Exception", e);
        } catch (UnsupportedEncodingException e) {
            DLog.e("Exception", "Exception", e);
        } catch (IOException e) {
            DLog.e("Exception", "Exception", e);
        } catch (XPathExpressionException e) {
            DLog.e("Exception", "Exception", e);
        } catch (SAXException e) {
            DLog.e("Exception", "Exception", e);
        } catch (TransformerException e)
        {
            DLog.e("Exception", "Exception", e);
        }

        // Still false when any caught exception occurred, because validCredentials keeps its
        // starting value; true only when processLoginResponse returned true.
        return validCredentials;
    }

    /**
     * Updates the current connected user's information.
     * @param context required for loading the stored user's credentials.
     * @param configuration
     * @return true if the saving has succeeded, false if the stored user could not be validated,
     * otherwise exception will be thrown
     * @throws InvalidInputException
     * @throws InvalidCredentialsException
     * @throws InternalErrorException
     */
    public boolean updateUser(Context context, User configuration) throws InvalidInputException, InvalidCredentialsException,
            InternalErrorException
    {
        // Checked before login, so a null user sends no request at all.
        if(configuration == null)
        {
            throw new InvalidInputException("User object cannot be null");
        }

        //Validate saved credentials
        if(validateStoredUser(context))
        {
              // Starts true so that an update where every optional section is null sends no
              // request after the login and returns true.
              boolean opSuccessful = true;

            // One client and one POST object serve all sections; each section puts a new body on
            // the same URL, one request at a time, in the fixed order status, payment details,
            // user details, attributes, tax identifiers, contacts.
            HttpClient httpClient = new DefaultHttpClient();

            CoreLibrary coreLibrary = CoreLibrary.sharedInstance();

            URL libUrl = coreLibrary.getUserAPIURL();

            if(libUrl == null)
            {
                throw new InternalErrorException("User API URL is not configured in the library.");
            }

            HttpPost httpPost = new HttpPost(libUrl + MY_USER_MANAGEMENT_URL);
            String request;

            //Create request

            if (configuration.getAccountStatus() != null)
            {
                //Update user status
                try
                {
                    // The session ID is read from the services manager only after
                    // validateStoredUser has run its login in this call.
                    request = mUserServicesManager.createUpdateMyUserStatusRequest(mUserServicesManager.getSessionID(), configuration.getAccountStatus());
                    StringEntity se = new StringEntity(request, HTTP.UTF_8);

                    //Get response
                    String response = mUserServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);

                    Logger.logDebug(LOG_TAG, "UpdateUser - CreateUpdateMyUserStatusRequest - Response: " + response);

                    //Process response
                    opSuccessful = mUserServicesManager.processUpdateMyUserResponse(response);
                }catch(UnsupportedEncodingException e)
                {
                    throw new InternalErrorException(e);
                }catch(IOException e)
                {
                    throw new InternalErrorException(e);
                }catch(XPathExpressionException e)
                {
                    throw new InternalErrorException(e);
                }
            }

            // Checked after every section. When a section is skipped, the previous result (at
            // first true) is tested again. A failed step throws, and nothing here undoes the
            // steps already applied.
            if (!opSuccessful)
            {
                throw new InternalErrorException();
            }

            // Sent only after the status step, when there was one, has been accepted; the same
            // holds for each later section.
            if (configuration.getPaymentDetails() != null)
            {
                //Update user payment details
                try
                {
                    request = mUserServicesManager.createUpdateMyUserPayDetailsRequest(mUserServicesManager.getSessionID(), configuration.getPaymentDetails());
                    StringEntity se = new StringEntity(request, HTTP.UTF_8);

                    //Get response
                    String response = mUserServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);

                    Logger.logDebug(LOG_TAG, "UpdateUser - CreateUpdateMyUserPayDetailsRequest - Response: " + response);

                    //Process response
                    opSuccessful = mUserServicesManager.processUpdateMyUserResponse(response);
                }catch(UnsupportedEncodingException e)
                {
                    throw new InternalErrorException(e);
                }catch(IOException e)
                {
                    throw new InternalErrorException(e);
                }catch(XPathExpressionException e)
                {
                    throw new InternalErrorException(e);
                }
            }

            if (!opSuccessful)
            {
                throw new InternalErrorException();
            }

            // Either field alone triggers one combined request, and that request is built from the
            // whole user object rather than from the single field.
            if (configuration.getExternalID() != null || configuration.getBillingDetails() != null)
            {
                //Update user details - for now only external id and billingDetails
                try
                {
                    request = mUserServicesManager.createUpdateMyUserDetailsRequest(mUserServicesManager.getSessionID(), configuration);
                    StringEntity se = new StringEntity(request, HTTP.UTF_8);

                    //Get response
                    String response = mUserServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);

                    Logger.logDebug(LOG_TAG, "UpdateUser - CreateUpdateMyUserDetailsRequest - Response: " + response);

                    //Process response
                    opSuccessful = mUserServicesManager.processUpdateMyUserResponse(response);
                }catch(UnsupportedEncodingException e)
                {
                    throw new InternalErrorException(e);
                }catch(IOException e)
                {
                    throw new InternalErrorException(e);
                }catch(XPathExpressionException e)
                {
                    throw new InternalErrorException(e);
                }
            }

            if (!opSuccessful)
            {
                throw new InternalErrorException();
            }

            // Attributes, tax identifiers and contacts each go in a separate request, so a failure
            // in a later one leaves the earlier ones applied on the server.
            if (configuration.getAccountAttributes() != null)
            {
                //Update user account attributes
                try
                {
                    request = mUserServicesManager.createUpdateMyUserAttributesRequest(mUserServicesManager.getSessionID(), configuration.getAccountAttributes());
                    StringEntity se = new StringEntity(request, HTTP.UTF_8);

                    //Get response
                    String response = mUserServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);

                    Logger.logDebug(LOG_TAG, "UpdateUser - CreateUpdateMyUserAttributesRequest - Response: " + response);

                    //Process response
                    opSuccessful = mUserServicesManager.processUpdateMyUserResponse(response);
                }catch(UnsupportedEncodingException e)
                {
                    throw new InternalErrorException(e);
                }catch(IOException e)
                {
                    throw new InternalErrorException(e);
                }catch(XPathExpressionException e)
                {
                    throw new InternalErrorException(e);
                }
            }

            if (!opSuccessful)
            {
                throw new InternalErrorException();
            }

            if (configuration.getTaxIdentifiers() != null)
            {
                //Update user tax identifiers
                try
                {
                    request = mUserServicesManager.createUpdateMyUserTaxIdentifiersRequest(mUserServicesManager.getSessionID(), configuration.getTaxIdentifiers());
                    StringEntity se = new StringEntity(request, HTTP.UTF_8);

                    //Get response
                    String response = mUserServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);

                    Logger.logDebug(LOG_TAG, "UpdateUser - CreateUpdateMyUserTaxIdentifiersRequest - Response: " + response);

                    //Process response
                    opSuccessful = mUserServicesManager.processUpdateMyUserResponse(response);
                }catch(UnsupportedEncodingException e)
                {
                    throw new InternalErrorException(e);
                }catch(IOException e)
                {
                    throw new InternalErrorException(e);
                }catch(XPathExpressionException e)
                {
                    throw new InternalErrorException(e);
                }
            }

            if (!opSuccessful)
            {
                throw new InternalErrorException();
            }

            if (configuration.getContacts() != null)
            {
                //Update user contacts
                try
                {
                    request = mUserServicesManager.createUpdateMyUserContactsRequest(mUserServicesManager.getSessionID(), configuration.getContacts());
                    StringEntity se = new StringEntity(request, HTTP.UTF_8);

                    //Get response
                    String response = mUserServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);

                    Logger.logDebug(LOG_TAG, "UpdateUser - CreateUpdateMyUserContactsRequest - Response: " + response);

                    //Process response
                    opSuccessful = mUserServicesManager.processUpdateMyUserResponse(response);
                }catch(UnsupportedEncodingException e)
                {
                    throw new InternalErrorException(e);
                }catch(IOException e)
                {
                    throw new InternalErrorException(e);
                }catch(XPathExpressionException e)
                {
                    throw new InternalErrorException(e);
                }
            }

            if (!opSuccessful)
            {
                throw new InternalErrorException();
            }

            // Every non-null section was sent and accepted, in order.
            return true;
        }
        // The stored credentials could not be checked (validateStoredUser returned false):
        // nothing was saved.
        return false;
    }

    /**
     * Return the URL for recovering user's password
     * @return URL object or null if it is misconfigured and was not possible to be converted
     * to an URL object
     */
    public URL getRecoveryPasswordURL() {
        // Read from the shared library on each call, not kept here.
        return CoreLibrary.sharedInstance().getRecoveryPasswordURL();
    }

    /**
     * Gives callers the same instance that builds requests here, including the session ID that
     * updateUser reads from it.
     */
    public UserServicesManager getUserServicesManager() {
        return mUserServicesManager;
    }

    /**
     * Replaces the manager used by all later calls; the session ID read by updateUser then comes
     * from the new instance.
     */
    public void setUserServicesManager(UserServicesManager userServicesManager) {
        this.mUserServicesManager = userServicesManager;
    }

}
