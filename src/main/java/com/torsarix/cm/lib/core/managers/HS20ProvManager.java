/*
 * Runs a Hotspot 2.0 subscription-provisioning exchange with one server over SPP XML messages, and
 * builds the registration XML that carries the user's login. The server URI is static shared state
 * and must be set with setServerURL before start, sppPostDevData1, sppPostDevData2 or
 * sppUpdateResponse can reach anything. start chains the steps: a first device-data post, fetching
 * and logging the server group XML, posting the client group, and a second device-data post on the
 * same session. Any step that fails makes start return null. The session ID from the returned
 * response can then be passed to sppUpdateResponse, which acknowledges the session and parses the
 * exchange-complete reply.
 */
package com.torsarix.cm.lib.core.managers;

import android.util.Log;

import com.torsarix.cm.lib.core.hs20.Credential;
import com.torsarix.cm.lib.core.hs20.SppExchangeComplete;
import com.torsarix.cm.lib.core.hs20.SppPostDevData;
import com.torsarix.cm.lib.core.hs20.SppPostDevDataResponse;
import com.torsarix.cm.lib.core.hs20.SppUpdateResponse;
import com.torsarix.cm.lib.core.utils.DLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HS20ProvManager {

    private static final String TAG = HS20ProvManager.class.getCanonicalName();
    /**
     * Every SPP POST below targets this URI. While it is null, start logs and returns null without
     * any network call.
     */
    private static URI url;

    private static Credential credential = null;

    public static String HS20ProvManagerCredentialsSavedFlag = "HS20ProvManagerCredentialsSavedFlag";

    public static SppPostDevDataResponse start(String redirectURI, String username, String password) throws Exception {
        SppPostDevDataResponse sppPostDevDataResponse = null;
        if (url != null) {
            sppPostDevDataResponse = sppPostDevData1(redirectURI);
            // Any status other than the exact text OK ends the run with null.
            if (sppPostDevDataResponse.getSppStatus().equals("OK")) {
                // The server group XML is fetched from the launch URI only so it can be logged at
                // debug level; nothing later uses it.
                String serverGroup = com.torsarix.cm.lib.core.hs20.utils.HttpUtils.getServerGroup(sppPostDevDataResponse.getLaunchBrowserToURI());
                Logger.logDebug(TAG, "Registration Protocol (Server Group XML):" + serverGroup);
                // The registration XML is posted to the same launch URI, and a false result ends
                // the run with null.
                if (com.torsarix.cm.lib.core.hs20.utils.HttpUtils.postClientGroup(sppPostDevDataResponse.getLaunchBrowserToURI(), buildClientGroup(username, password))) {
                    // The second exchange reuses the session ID from the first reply. Only the
                    // exact status string below counts as success, and the caller then gets this
                    // second response.
                    sppPostDevDataResponse = sppPostDevData2(sppPostDevDataResponse.getSessionID());
                    if (!sppPostDevDataResponse.getSppStatus().equals("Provisioning complete, request sppUpdateResponse")) {
                        sppPostDevDataResponse = null;
                    }
                }
                else {
                    sppPostDevDataResponse = null;
                }
            }
            else {
                sppPostDevDataResponse = null;
            }
        }
        else {
            Logger.logDebug(TAG, "HS20 Server URL == null, do not start process");
        }
        return sppPostDevDataResponse;
    }


    public static void setServerURL(URI serverUrl) {
        url = serverUrl;
    }


    /*
      * build a SppPostDevDataRequest to send to a HS2 node
    */
    public static SppPostDevDataResponse sppPostDevData1(String redirectURI) throws Exception {

        // The third argument to buildRequest1 is passed empty, and the raw reply is logged in full
        // before it is parsed.
        String xml = com.torsarix.cm.lib.core.hs20.utils.HttpUtils.getUrlByPost(url, SppPostDevData.buildRequest1("Subscription provisioning", redirectURI, ""));
        Log.d(HS20ProvManager.class.getSimpleName(), xml);
        return SppPostDevDataResponse.parseResponse(xml);
    }

    /**
     * build a SppPostDevDataRequest to send to a HS2 node
     *
     * @param sessionID The session ID returned by the HS2 server
     * @return The response SppPostDevDataResponse object built from the response received from the HS2 server
     */
    public static SppPostDevDataResponse sppPostDevData2(String sessionID) throws Exception {
        String xml = com.torsarix.cm.lib.core.hs20.utils.HttpUtils.getUrlByPost(url, SppPostDevData.buildRequest2("User input completed", sessionID, ""));
        // The reply carries the subscription credentials, so only its length is logged.
        Log.d(HS20ProvManager.class.getSimpleName(), "sppPostDevData2 reply: " + xml.length() + " chars");
        return SppPostDevDataResponse.parseResponse(xml);
    }

    /*
     * Builds the registration protocol XML with the given login credentials
     */
    public static String buildClientGroup(String email, String password) {
        // The template has no whitespace between tags, so in the parsed DOM LoginUsernameInfo is
        // the first child of RegistrationProtocol, and Username and Password are its first and
        // last children. Indenting this string would add text nodes and break the getFirstChild
        // and getLastChild walk below.
        String xmlRecords =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "<RegistrationProtocol xmlns=\"http://www.wi-fi.org/specifications/hotspot2dot0/v1.0/rep\" repVersion=\"1.0\">" +
                        "<LoginUsernameInfo>" +
                        "<Username></Username>" +
                        "<Password></Password>" +
                        "</LoginUsernameInfo>" +
                        "<TermsAndConditionsAccept>true</TermsAndConditionsAccept>" +
                        "</RegistrationProtocol>";


        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(xmlRecords)));

            Node registrationProtocol = doc.getElementsByTagName("RegistrationProtocol").item(0);
            Node loginUsernameInfo = registrationProtocol.getFirstChild();
            Node usernameNode = loginUsernameInfo.getFirstChild();
            // setTextContent stores plain text, so the transformer escapes characters such as & or
            // < when it writes the output.
            usernameNode.setTextContent(email);
            Node passwordNode = loginUsernameInfo.getLastChild();
            passwordNode.setTextContent(password);

            DOMSource source = new DOMSource(doc);
            StringWriter xmlAsWriter = new StringWriter();
            StreamResult result = new StreamResult(xmlAsWriter);
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer trans = transFactory.newTransformer();
            trans.transform(source, result);
            return xmlAsWriter.toString();

        } catch (ParserConfigurationException e) {
            DLog.e("Exception", "Exception", e);
        } catch (SAXException e1) {
            DLog.e("Exception", "Exception", e1);
        } catch (IOException e2) {
            DLog.e("Exception", "Exception", e2);
        } catch (TransformerConfigurationException e) {
            DLog.e("Exception", "Exception", e);
        } catch (TransformerException e) {
            DLog.e("Exception", "Exception", e);
        }

        // Every parse or transform failure is logged and then reaches this line, so callers get an
        // empty string rather than an exception.
        return "";
    }


    public static SppExchangeComplete sppUpdateResponse(String sessionID) throws Exception {
        // Acknowledges the given session with status OK, and the reply is parsed as
        // SppExchangeComplete.
        String xml = com.torsarix.cm.lib.core.hs20.utils.HttpUtils.getUrlByPost(url, SppUpdateResponse.buildResquest(sessionID, "OK"));
        Log.d(HS20ProvManager.class.getSimpleName(), xml);
        return SppExchangeComplete.parseResponse(xml);
    }

    public static Credential getCredential() {
        return credential;
    }

}
