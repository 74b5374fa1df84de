package com.torsarix.cm.lib.core.managers;

import android.util.Base64;
import android.util.Log;

import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;
import com.torsarix.cm.lib.core.exceptions.UserTooLongException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class that should be implemented by every web service controller.
 * Provides utility methods for other manager classes.
 */
abstract class ServicesManager
{
  /**
   * Tag for the Log calls in this class, taken from the fully qualified class name.
   */
  private static final String    TAG                                      = ServicesManager.class.getCanonicalName();
  //Errors related to Configuration API
  private static final String USER_SERVICE_INTERNAL_ERROR                 = "ns1:Client.INTERNAL_ERROR";
  /**
   * Matched as a prefix, so any fault code that starts with it counts as invalid input, including
   * the user-too-long code below.
   */
  private static final String USER_SERVICE_INVALID_INPUT                  = "ns1:Client.INVALID_INPUT";
  /**
   * Must be tested before the invalid-input prefix, which it also starts with. Otherwise it would
   * surface as a plain InvalidInputException.
   */
  private static final String USER_SERVICE_INVALID_INPUT_USER_TOO_LONG    = "ns1:Client.INVALID_INPUT.USER_NAME_LENGTH_TOO_LONG";


  /**
   * Static, so one session ID is shared by every instance of every subclass. Setting it through
   * any manager changes it for all of them.
   */
  protected static String mSessionID;

  /**
   * Prepare a POST request entity. Send the given {@link StringEntity object} in HTTP POST request,
   * and return the response. Only the headers are set during invoking this method, not the envelope.
   *
   * @param httpClient     the HTTP client to be used for the request. It should have
   *                       been already initialised.
   * @param httpPost       the HTTP post request that will be invoked upon httpClient. The request
   *                       URI should already be set on the HTTPPost object.
   * @param requestStrings the String objects, that will be inserted into the body (entity) of the request.
   *                       The body of this POST request.
   * @return the server's response
   */
  protected String prepareStringEntityAndGetResponse(HttpClient httpClient, HttpPost httpPost, StringEntity requestStrings) throws IOException
  {
    // The header declares UTF-8, so callers must build the entity with that charset, as
    // UserManager does with HTTP.UTF_8.
    requestStrings.setContentType("text/xml; charset=UTF-8");

    httpPost.setEntity(requestStrings);

    // Execute HTTP Post Request
    HttpResponse response = httpClient.execute(httpPost);

    HttpEntity resEntity = response.getEntity();

    // The body is returned whatever the HTTP status, so SOAP faults come back as ordinary strings
    // for the manage* methods to inspect. Reading it fully also frees the connection, which lets
    // the same DefaultHttpClient send another request, as updateUser does.
    return EntityUtils.toString(resEntity);
  }

  /**
   * The standard method to convert an XML document to a String.
   * The property omit-xml-declaration is set to yes (removes the xml tag in the string).
   *
   * @param xmlDoc the XML document that will be converted to a String.
   * @return the String representation of the XML document.
   */
  protected static String convertXMLToString(Document xmlDoc) throws TransformerException
  {
    TransformerFactory tf = TransformerFactory.newInstance();

    // create new Transformer instance
    Transformer transformer = tf.newTransformer();

    // Omit the XML declaration from the output
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter writer = new StringWriter();

    // create new result
    transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
    // Line breaks inside text values are removed too, including the one Base64.DEFAULT appends to
    // the nonce and the digest.
    String request = writer.getBuffer().toString();

    // Remove any '\n' or '\r' characters (newlines or carriage returns) from the String
    return request.replaceAll("\n|\r", "");
  }

  /**
   * Creates a new XML Document for the given XML template.
   * Populates the request with username, password digest, nonce and created date,
   * used for authentication and security check on the server.
   *
   * @param xmlStr         the XML template that you want to transform into an XML document.
   * @param factory        the factory used for creating the XML documents.
   * @param userName       the user's name
   * @param userPassword   the user's password
   * @return the prepared xml document
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws IOException
   */
  protected static Document createXMLDocumentWithSecurityHeader(String xmlStr, DocumentBuilderFactory factory, String userName, String userPassword) throws ParserConfigurationException, SAXException, IOException
  {
    DocumentBuilder builder = factory.newDocumentBuilder();
    // The template is walked by position only. The user-name token must be the first child four
    // levels below the document, with no whitespace or comment nodes in between.
    Document xmlDoc = builder.parse(new InputSource(new StringReader(xmlStr)));

    //Find security nodes
    Node userNameTokenNode = xmlDoc.getFirstChild().getFirstChild().getFirstChild().getFirstChild();

    // Children 0 to 3 must be the user name, password, nonce and created elements, in that order
    // and with no text nodes between them, or these casts fail.
    Element authUserNameElement = (Element) userNameTokenNode.getChildNodes().item(0);
    Element authPasswordElement = (Element) userNameTokenNode.getChildNodes().item(1);
    Element nonceElement        = (Element) userNameTokenNode.getChildNodes().item(2);
    Element createdElement      = (Element) userNameTokenNode.getChildNodes().item(3);

    //Generate nonce + created
    Random generator = new SecureRandom();
    // Sixteen random bytes as 32 hex digits, which hexDecode reads back as hex pairs.
    String nonceString = String.format("%016x%016x", generator.nextLong(), generator.nextLong());
    String created = getFormatedTime();

    //Generate password digest = b64(sha1( (nonce portion in hex) + created + password))
    String digest = calculatePasswordDigest(nonceString, created, userPassword);

    //Prepare values to insert into XML document
    Text authUserNameText = xmlDoc.createTextNode(userName);
    authUserNameElement.appendChild(authUserNameText);

    Text authPasswordText = xmlDoc.createTextNode(digest);
    authPasswordElement.appendChild(authPasswordText);

    // Uses the same decoded nonce as the digest. For example, "12ab" gives the pairs 12 and ab,
    // which become chars 0x12 and 0xab. Base64.DEFAULT ends the output with a line break.
    Text nonceText = xmlDoc.createTextNode(new String(Base64.encode(hexDecode(nonceString).getBytes(), Base64.DEFAULT), "UTF-8"));
    nonceElement.appendChild(nonceText);

    Text createdText = xmlDoc.createTextNode(created);
    createdElement.appendChild(createdText);

    return xmlDoc;
  }

  /**
   * Retrieves the current Zulu time.
   *
   * @return the new time in UTC format
   */
  private static String getFormatedTime()
  {
    Date date = new Date();
    // Built on every call, so the non-thread-safe SimpleDateFormat is never shared between
    // threads.
    DateFormat zuluTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // eg. 2009-08-09T11:55:29Z
    zuluTime.setTimeZone(TimeZone.getTimeZone("UTC"));
    return zuluTime.format(date);
  }

  /**
   * Calculates the password digest by the given nonce, created date and user's password.
   * The password digest field is composed by: b64(sha1( (nonce portion in hex) + created + password))
   *
   * @param nonce     random bytes as hex digits
   * @param created   the formatted date in UTC string representation.
   * @param password  the user's passwod
   * @return the hashed String of the three parameters, encoded in Base64 format
   */
  private static String calculatePasswordDigest(String nonce, String created, String password)
  {
    String encoded = null;
    try
    {
      // The order is fixed: decoded nonce, then created time, then password. Changing it changes
      // the digest.
      String pass = hexDecode(nonce) + created + password;

      MessageDigest md    = MessageDigest.getInstance("SHA1");
      // Uses the platform default charset, as the nonce element does. Pairs 80 to ff decode to
      // chars above ASCII, so both must keep the same encoding.
      md.update(pass.getBytes());
      byte[] encodedPassword = md.digest();

      //Encode with Base64
      encoded = new String(Base64.encode(encodedPassword, Base64.DEFAULT), "UTF-8");
    }catch(NoSuchAlgorithmException e)
    {
      // On either failure the error is only logged, and the method returns null.
      Log.e(TAG, "ERROR CALCULATING PASSWORD DIGEST", e);
    }catch(UnsupportedEncodingException e)
    {
      Log.e(TAG, "ERROR CALCULATING PASSWORD DIGEST", e);
    }

    return encoded;
  }

  /**
   * Reads the given text as pairs of hex digits and turns each pair into a character.
   * A trailing unpaired digit is ignored.
   *
   * @param in the text to be read as hex pairs.
   * @return the characters decoded from the hex pairs
   */
  private static String hexDecode(String in)
  {
    StringBuilder sb = new StringBuilder("");
    // The loop stops at length-1 so that every pair lies inside the string. "123" reads only "12",
    // and an empty or one-char string yields "". Non-hex digits would throw NumberFormatException,
    // but hex nonces never contain them.
    for(int i=0; i<in.length()-2+1; i+=2)
    {
      //grab the hex in pairs
      String hexPair = in.substring(i, (i + 2));
      //convert hex to decimal
      int tmpIntDec = Integer.parseInt(hexPair, 16) ;
      //convert the decimal to character
      char tmpChar = (char)tmpIntDec;

      sb.append(tmpChar);
    }

    return sb.toString();
  }

  /**
   * Parses the error response document if the error is due invalid input data
   *
   * @param response the XML response document as a string from the server
   * @throws InvalidInputException
   */
  protected void manageInvalidInputErrors(String response) throws InvalidInputException, XPathExpressionException, UnsupportedEncodingException
  {
    XPath xpath = XPathFactory.newInstance().newXPath();
    String expression = "//faultcode";
    // Each call parses the whole response again. Only the first faultcode in document order is
    // checked, and a response without one returns without throwing.
    InputSource inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
    Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);

    if(node != null)
    {
      if(node.getTextContent().equals(USER_SERVICE_INVALID_INPUT_USER_TOO_LONG))
      {
        String reason = extractFaultString(response);
        if(reason != null)
        {
          throw new UserTooLongException(reason);
        }

        // Used when the response has no faultstring.
        throw new UserTooLongException("Unknown error");
      }else if(node.getTextContent().startsWith(USER_SERVICE_INVALID_INPUT))
      {
        String reason = extractFaultString(response);
        if(reason != null)
        {
          throw new InvalidInputException(reason);
        }

        throw new InvalidInputException("Unknown error");
      }
    }
  }

  /**
   * Parses the error response document if the error is internal server error
   *
   * @param response the XML response document as a string from the server
   * @throws InternalErrorException
   */
  protected void manageInternalErrors(String response) throws InternalErrorException, XPathExpressionException, UnsupportedEncodingException
  {
    XPath xpath = XPathFactory.newInstance().newXPath();
    String expression = "//faultcode";
    InputSource inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
    Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);

    // Matches the code exactly. Any other code, or a response without a faultcode, returns
    // normally.
    if(node != null && node.getTextContent().equals(USER_SERVICE_INTERNAL_ERROR))
    {
      String reason = extractFaultString(response);
      if(reason != null)
      {
        throw new InternalErrorException(reason);
      }

      throw new InternalErrorException("Unknown error");
    }
  }

  /**
   * Extracts the error description from the error response document.
   *
   * @param response the XML response document as a string from the server
   * @return the error description as a string
   */
  protected String extractFaultString(String response) throws XPathExpressionException, UnsupportedEncodingException
  {
    XPath xpath = XPathFactory.newInstance().newXPath();
    String expression = "//faultstring";
    InputSource inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
    Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);

    // Text of the first faultstring in document order, or null when there is none.
    return node != null ? node.getTextContent() : null;
  }

  /**
   * Retrieves the session ID for the current user's session.
   *
   * @return unique session ID
   */
  public String getSessionID()
  {
    return mSessionID;
  }

  /**
   * Sets the session ID for the current session.
   *
   * @param sessionID unique session ID
   */
  public void setSessionID(String sessionID)
  {
    mSessionID = sessionID;
  }





}
