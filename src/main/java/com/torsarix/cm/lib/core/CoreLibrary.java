/*
 * Holds one process-wide set of endpoints, credentials, map settings and flags, and saves a user
 * configuration to a private app file. sharedInstanceWithInfo must run first: it builds the single
 * instance from the info beans, and that call and sharedInstance both return the same object
 * afterwards. The getters only read what the first call stored. loadConfiguration reads the
 * serialized configuration back and falls back to a blank one if reading fails. It also moves
 * credentials still kept in default shared preferences into the file through saveConfiguration.
 */
package com.torsarix.cm.lib.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torsarix.cm.lib.core.beans.BillingAPIInfo;
import com.torsarix.cm.lib.core.beans.CartoDBMapsInfo;
import com.torsarix.cm.lib.core.beans.ManagedNetworksInfo;
import com.torsarix.cm.lib.core.beans.UserAPIInfo;
import com.torsarix.cm.lib.core.managers.Logger;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.cm.lib.core.utils.DLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.net.URI;
import java.net.URL;

public class CoreLibrary {

    private String mPartnerToken;

    private URL mUserAPIURL;
    private String mUserAPIUser;
    private String mUserAPIPassword;

    private URL mBillingAPIURL;
    private String mBillingAPIUser;
    private String mBillingAPIPassword;

    private URL mManagedNetworksFileURL;

    private URL mTimestampFileURL;

    private String mCartoDBMapsUser;

    private String mCartoDBMapsApiVersion;

    private URL mRecoveryPasswordURL;

    private URI mOsuBackendURI;

    private boolean mDebugLog;

    /**
     * Name of the app-private file that saveConfiguration writes and loadConfiguration reads; both
     * methods must use this same name.
     */
    private static final String mFilename = "lib-config";
    /**
     * Set by the first sharedInstanceWithInfo call and never reset, so it lasts for the whole
     * process.
     */
    private static CoreLibrary mInstance;

    /**
     * Only the first call builds the instance; each later call ignores all its arguments and
     * returns the stored one. A null info bean leaves every field taken from it null; for example,
     * a null billingAPIInfo makes all three billing getters return null.
     */
    public static CoreLibrary sharedInstanceWithInfo(final String partnerToken,
                                                     final UserAPIInfo userAPIInfo,
                                                     final BillingAPIInfo billingAPIInfo,
                                                     final ManagedNetworksInfo managedNetworksInfo,
                                                     final CartoDBMapsInfo cartoDBMapsInfo,
                                                     final URL recoveryPasswordURL,
                                                     final URI osuBackendURI,
                                                     final boolean debugLog){
        if(mInstance == null){
            mInstance = new CoreLibrary();

            mInstance.mPartnerToken=partnerToken;

            mInstance.mUserAPIURL=userAPIInfo!=null?userAPIInfo.getUserAPIURL():null;
            mInstance.mUserAPIUser=userAPIInfo!=null?userAPIInfo.getUserAPIuser():null;
            mInstance.mUserAPIPassword=userAPIInfo!=null?userAPIInfo.getUserAPIpassword():null;

            mInstance.mBillingAPIURL=billingAPIInfo!=null?billingAPIInfo.getBillingAPIURL():null;
            mInstance.mBillingAPIUser=billingAPIInfo!=null?billingAPIInfo.getBillingAPIUser():null;
            mInstance.mBillingAPIPassword=billingAPIInfo!=null?billingAPIInfo.getBillingAPIPassword():null;

            // Both URLs come from the same bean, so a null managedNetworksInfo leaves both null.
            mInstance.mManagedNetworksFileURL=managedNetworksInfo!=null?managedNetworksInfo.getManagedNetworksXMLURL():null;

            mInstance.mTimestampFileURL=managedNetworksInfo!=null?managedNetworksInfo.getTimestampFileURL():null;

            mInstance.mCartoDBMapsUser=cartoDBMapsInfo!=null?cartoDBMapsInfo.getCartoDBMapsUser():null;

            mInstance.mCartoDBMapsApiVersion=cartoDBMapsInfo!=null?cartoDBMapsInfo.getApiVersion():null;

            mInstance.mRecoveryPasswordURL=recoveryPasswordURL;

            mInstance.mOsuBackendURI=osuBackendURI;

            mInstance.mDebugLog = debugLog;
        }
        return mInstance;
    }

    /**
     * Returns null until sharedInstanceWithInfo has been called once.
     */
    public static CoreLibrary sharedInstance(){
        return mInstance;
    }

    /**
     * This getter and the user, billing URL and billing user getters write their value to the
     * debug log on each call; the two password getters do not.
     */
    public URL getUserAPIURL(){
        DLog.d(this, "getUserAPIURL: " + mUserAPIURL);
        return mUserAPIURL;
    }

    public String getUserAPIUser() {
        DLog.d(this, "getUserAPIUser: " + mUserAPIUser);
        return mUserAPIUser;
    }

    public String getUserAPIPassword() {
        return mUserAPIPassword;
    }

    public URL getBillingAPIURL(){
        DLog.d(this, "getBillingAPIURL: " + mBillingAPIURL);
        return mBillingAPIURL;
    }

    public String getBillingAPIUser() {
        DLog.d(this, "getBillingAPIUser: " + mBillingAPIUser);
        return mBillingAPIUser;
    }

    public String getBillingAPIPassword() {
        return mBillingAPIPassword;
    }

    public URL getManagedNetworksFileURL() {
        return mManagedNetworksFileURL;
    }

    public URL getTimestampFileURL() {
        return mTimestampFileURL;
    }

    public String getCartoDBMapsUser() {
        return mCartoDBMapsUser;
    }

    public String getCartoDBMapsApiVersion() {
        return mCartoDBMapsApiVersion;
    }

    public URL getRecoveryPasswordURL() {
        return mRecoveryPasswordURL;
    }

    public URI getOsuBackendURI() {
        return mOsuBackendURI;
    }

    public String getPartnerToken() {
        return mPartnerToken;
    }

    public boolean getDebugLog() {
        return mDebugLog;
    }

    /**
     * Errors from opening or writing the file are logged and propagate to the caller; the file is
     * closed in every case. MODE_PRIVATE replaces any earlier file.
     */
    public void saveConfiguration(final Context context, final CMConfiguration cmConfiguration) throws IOException {
        try (final FileOutputStream outputStream = context.openFileOutput(mFilename, Context.MODE_PRIVATE)) {
            final ObjectOutputStream out = new ObjectOutputStream(outputStream);
            out.writeObject(cmConfiguration);
            // Closing the object stream flushes its header and the object into the file before
            // try-with-resources closes the underlying stream.
            out.close();
        } catch (IOException e) {
            DLog.e("Exception", "Exception", e);
            throw e;
        }
    }
    /**
     * Read failures are logged and a new default configuration is returned. Null comes back only
     * when the file held a serialized null and no legacy credentials exist.
     */
    public CMConfiguration loadConfiguration(final Context context){
        // This default is returned when reading fails after the file opens, because readObject
        // replaces it only on success.
        CMConfiguration cmConfiguration = new CMConfiguration();
        try (final FileInputStream inputStream = context.openFileInput(mFilename)) {
            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
            cmConfiguration = (CMConfiguration) objectInputStream.readObject();
            objectInputStream.close();
        } catch (FileNotFoundException e) {
            cmConfiguration = new CMConfiguration();
        } catch (ClassNotFoundException e) {
                DLog.e("Exception", "Exception", e);
        } catch (OptionalDataException e) {
            DLog.e("Exception", "Exception", e);
        } catch (StreamCorruptedException e) {
            DLog.e("Exception", "Exception", e);
        } catch (IOException e) {
            DLog.e("Exception", "Exception", e);
        }
        // For old versions that have saved user-pwd in shared preferences
        if(cmConfiguration == null || cmConfiguration.getUsername() == null || cmConfiguration.getUsername().equals("")) {
            // Both legacy keys must be non-empty to migrate. For example, a stored user with an
            // empty password leaves the loaded configuration returned unchanged.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final String savedUser = prefs.getString("USERNAME", null);
            final String savedPass = prefs.getString("PASSWORD", null);
            if (savedUser != null && savedPass != null && !savedUser.equals("") && !savedPass.equals("")) {
                Logger.logDebug("CoreLibrary", "Restore credentials from 3.2.x version");
                // Reached only when the file held a serialized null; otherwise the loaded or
                // default object is filled in.
                if (cmConfiguration == null) {
                    cmConfiguration = new CMConfiguration();
                }
                cmConfiguration.setUsername(savedUser);
                cmConfiguration.setPassword(savedPass);
                // The prefs are blanked only after saveConfiguration returns normally. If the file
                // cannot be opened or written, the old credentials remain for the next attempt.
                try {
                    saveConfiguration(context, cmConfiguration);
                    final SharedPreferences.Editor editor = prefs.edit();
                    // Keys are set to empty strings rather than removed; the check above treats
                    // empty as absent, so the migration does not run again.
                    editor.putString("USERNAME","");
                    editor.putString("PASSWORD","");
                    editor.commit();
                } catch (IOException e) {
                    DLog.e("Exception", "Exception", e);
                }
            }
        }
        return cmConfiguration;
    }
}
