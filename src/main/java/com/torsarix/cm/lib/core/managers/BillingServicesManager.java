/*
 * Builds SOAP request strings for a billing web service and parses its XML responses into Product
 * maps, a BillingInformation and a PurchaseOrder. Each create method joins one of three header
 * templates with a body template and passes the text, with the CoreLibrary billing credentials, to
 * createXMLDocumentWithSecurityHeader. It then fills empty elements, found by child position, with
 * the session ID and the arguments, and serialises the tree with convertXMLToString; on any caught
 * exception it logs and returns null. Each process method runs manageInternalErrors (all but the
 * catalog parser run manageInvalidInputErrors first), parses the response namespace-aware and
 * reads fields by namespace and tag name. The only instance state is the payment URI and purchase
 * ID written by processProcessPurchaseResponse and returned by the two getters.
 */
package com.torsarix.cm.lib.core.managers;

import android.net.Uri;
import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.BillingInformation;
import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.beans.PurchaseOrder;
import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Package-private, so it is reachable only from the managers package. Apart from the two fields
 * written by processProcessPurchaseResponse, every method works only on its arguments, the shared
 * CoreLibrary credentials, getSessionID and the inherited error checks.
 */
class BillingServicesManager extends ServicesManager {

    /**
     * Log tag used by every create method when it swallows an exception.
     */
    private static final String TAG = BillingServicesManager.class.getCanonicalName();

    /**
     * These namespace URIs are used in two ways. They bind the def and com prefixes in the request
     * headers, and they are matched exactly when looking up response elements, so they must equal
     * the namespaces the service actually returns.
     */
    private static final String EAM_PRODUCT_CATALOG_NAMESPACE =
            "http://service.ws.eambilling.torsarix.com/schema/definitionsProductCatalog";
    private static final String EAM_MY_PURCHASES_NAMESPACE =
            "http://service.ws.eambilling.torsarix.com/schema/definitionsMyPurchases";
    private static final String EAM_MY_PRODUCT_MANAGEMENT_NAMESPACE =
            "http://service.ws.eambilling.torsarix.com/schema/definitionsMyProductManagement";
    /**
     * Almost every field read from a response is looked up under this URI; only priceList and
     * paymentMethods use the catalog namespace. Every header binds it to the com prefix.
     */
    private static final String EAM_COMMON_TYPES_NAMESPACE =
            "http://service.ws.eambilling.torsarix.com/schema/commonTypes";

    /**
     * Opening of a SOAP envelope with a WS-Security UsernameToken header whose Username, Password,
     * Nonce and Created elements are empty. Each body template closes the envelope. The three
     * header constants differ only in which service namespace is bound to the def prefix.
     */
    private static final String EAM_HEADER_PRODUCT_CATALOG =
            String.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:def=\"%s\" xmlns:com=\"%s\"><soapenv:Header><wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><wsse:UsernameToken wsu:Id=\"UsernameToken-10\"><wsse:Username></wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password><wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce><wsu:Created></wsu:Created></wsse:UsernameToken></wsse:Security></soapenv:Header>",
                EAM_PRODUCT_CATALOG_NAMESPACE, EAM_COMMON_TYPES_NAMESPACE);
    /**
     * Header for billed-purchase search, process purchase and purchase status requests.
     */
    private static final String EAM_HEADER_MY_PURCHASES =
            String.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:def=\"%s\" xmlns:com=\"%s\"><soapenv:Header><wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><wsse:UsernameToken wsu:Id=\"UsernameToken-10\"><wsse:Username></wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password><wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce><wsu:Created></wsu:Created></wsse:UsernameToken></wsse:Security></soapenv:Header>",
                EAM_MY_PURCHASES_NAMESPACE, EAM_COMMON_TYPES_NAMESPACE);
    /**
     * Header for the available-products and burn-pass requests.
     */
    private static final String EAM_HEADER_MY_PRODUCT_MANAGEMENT =
            String.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:def=\"%s\" xmlns:com=\"%s\"><soapenv:Header><wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><wsse:UsernameToken wsu:Id=\"UsernameToken-10\"><wsse:Username></wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password><wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce><wsu:Created></wsu:Created></wsse:UsernameToken></wsse:Security></soapenv:Header>",
                EAM_MY_PRODUCT_MANAGEMENT_NAMESPACE, EAM_COMMON_TYPES_NAMESPACE);

    /**
     * Sales channel written into the catalog and purchase requests when the caller passes a null
     * channel name.
     */
    private static final String DEFAULT_CHANNEL_NAME = "Android";

    /**
     * Payment URI built by the last processProcessPurchaseResponse that reached the end; null
     * until then.
     */
    private String mPaymentURI;
    /**
     * Written as soon as purchaseId is read, before the payment data is parsed. A failure after
     * that point therefore leaves this updated while mPaymentURI keeps its previous value.
     */
    private String mPurchaseID;


    /**
     * Passes null to the overload, which selects DEFAULT_CHANNEL_NAME.
     */
    public String createGetProductsAndPayments() {
        return createGetProductsAndPayments(null);
    }

    /**
     * The channel name is placed into the body with String.format before the tree is built, so it
     * is part of the template text rather than a text node added later; null selects
     * DEFAULT_CHANNEL_NAME. Unlike the other requests, this body carries no session ID.
     */
    public String createGetProductsAndPayments(String channelName) {
        String request = null;

        String body =
                String.format(
                        "<soapenv:Body><def:GetProductsAndPaymentsRequest><def:salesChannelName>%s</def:salesChannelName></def:GetProductsAndPaymentsRequest></soapenv:Body></soapenv:Envelope>",
                        channelName != null ? channelName : DEFAULT_CHANNEL_NAME);

        // Not made namespace-aware: the request tree here is only serialised, never searched by
        // namespace.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        Document xmlDoc = null;
        try {
            // Credentials are read from the shared CoreLibrary instance on every call, so a change
            // there affects the next request built.
            xmlDoc =
                    createXMLDocumentWithSecurityHeader(EAM_HEADER_PRODUCT_CATALOG + body, dbFactory,
                            CoreLibrary.sharedInstance().getBillingAPIUser(),
                            CoreLibrary.sharedInstance().getBillingAPIPassword());
            request = convertXMLToString(xmlDoc);
        } catch (SAXException e) {
            Log.e(TAG, "An exception occurred while creating a GetProductsAndPayments request", e);
        } catch (IOException e) {
            Log.e(TAG, "An exception occurred while creating a GetProductsAndPayments request", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "An exception occurred while creating a GetProductsAndPayments request", e);
        } catch (TransformerConfigurationException e) {
            Log.e(TAG, "An exception occurred while creating a GetProductsAndPayments request", e);
        } catch (TransformerException e) {
            Log.e(TAG, "An exception occurred while creating a GetProductsAndPayments request", e);
        }

        // Null when any caught exception occurred. The error is only logged, so callers must check
        // for null before sending.
        return request;
    }

    /**
     * Reads the catalog response into products and payment methods. A missing mandatory element
     * (productDetail, productName, productCategory, type or any price field) makes item(0) return
     * null and the method throws NullPointerException. Optional ones (description, unit, pass
     * applicability) are checked by length first.
     */
    public BillingInformation processGetProductsAndPaymentsResponse(String response)
            throws XPathExpressionException, IOException, InternalErrorException,
            ParserConfigurationException, SAXException, InvalidInputException {
        // Runs on the raw string before any DOM parsing; if it throws, nothing is parsed.
        manageInternalErrors(response);

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required. Without it the parser creates nodes with no namespace
        // URI, and every getElementsByTagNameNS lookup below would find nothing.
        dbFactory.setNamespaceAware(true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        // Malformed XML throws SAXException straight to the caller.
        Document xmlDoc =
                dBuilder.parse(new InputSource(new StringReader(response)));

        // Body
        Element productsAndPaymentsElement =
                (Element) xmlDoc.getFirstChild().getFirstChild();

        // Products
        NodeList priceListElements =
                productsAndPaymentsElement.getElementsByTagNameNS(EAM_PRODUCT_CATALOG_NAMESPACE,
                        "priceList");

        // Stays empty when the response has no priceList, so the result then carries only payment
        // methods.
        List<Product> productList = new ArrayList<>();
        if (priceListElements.getLength() > 0) {
            // Only the first priceList is read. priceListItem is matched among all its
            // descendants, not just direct children.
            Element priceListElement = (Element) priceListElements.item(0);

            NodeList priceListItemsElements =
                    priceListElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                            "priceListItem");

            // One Product per priceListItem, in document order.
            for (int i = 0; i < priceListItemsElements.getLength(); i++) {
                Product product = new Product();

                Element priceListItemElement = (Element) priceListItemsElements.item(i);

                // Each descendant lookup takes the first match in document order, so a same-named
                // element nested earlier would be picked instead.
                Element productDetailElement =
                        (Element) priceListItemElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "productDetail").item(0);
                String productName =
                        productDetailElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "productName").item(0).getTextContent();
                product.setProductName(productName);

                String productDescription = null;
                NodeList productDescriptionNodeList =
                        productDetailElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "productDescription");
                // An absent productDescription leaves the product with a null description.
                if (productDescriptionNodeList.getLength() > 0) {
                    productDescription = productDescriptionNodeList.item(0).getTextContent();
                }

                product.setProductDescription(productDescription);

                // productCategory holds the mandatory type and, optionally, the unit.
                Element productCategoryElement =
                        (Element) productDetailElement.getElementsByTagNameNS(
                                EAM_COMMON_TYPES_NAMESPACE, "productCategory").item(0);
                String type =
                        productCategoryElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "type").item(0).getTextContent();
                product.setType(type);

                // How the unit is chosen: an explicit unit in the category wins. Otherwise only a
                // type of exactly "BU" derives one from the bundle, and any other type leaves the
                // unit null.
                NodeList unitNodeList = productCategoryElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "unit");
                String unit = null;
                if (unitNodeList.getLength() > 0) {
                    unit = unitNodeList.item(0).getTextContent();
                } else if (type.equals("BU")) {
                    // Get bundle units
                    Element bundleItemsElement =
                            (Element) priceListItemElement.getChildNodes().item(3).getChildNodes().item(0);
                    // The bundle element above is reached by position: the fourth child node of
                    // priceListItem, then its first child. getChildNodes also counts text nodes,
                    // so whitespace between tags in the response would shift these indices. A
                    // non-numeric quantity throws NumberFormatException, which propagates to the
                    // caller.
                    int quantity =
                            Integer.parseInt(bundleItemsElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                    "quantity").item(0).getTextContent());

                    // The category has no unit on this path, so this is the first unit found
                    // anywhere under the item in document order.
                    unit = priceListItemElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                            "unit").item(0).getTextContent();
                    // Multiply the ISO period of one unit by the bundle quantity
                    PeriodFormatter formatter = ISOPeriodFormat.standard();
                    // The ISO-8601 period of one unit, for example "P1D".
                    Period period = formatter.parsePeriod(unit);
                    // Measured in milliseconds from the current instant, so calendar units depend
                    // on today's date. For example, P1M is 31 days from some dates and 28 from
                    // others, and a day that crosses a daylight-saving change in the default zone
                    // is not 24 hours.
                    long durationMillis = period.toDurationFrom(new DateTime()).getMillis();
                    // For P1D and a quantity of 3: 86,400,000 × 3 = 259,200,000 ms.
                    long totalMillis = durationMillis * quantity;
                    // The millisecond constructor fills only time fields, so 259,200,000 ms
                    // becomes PT72H. normalizedStandard then folds hours into days and weeks,
                    // giving P3D; 168 hours would give P1W. Months and years are never produced,
                    // so a monthly unit comes back as weeks and days.
                    Period totalPeriod = new Period(totalMillis).normalizedStandard();
                    // Printed back in ISO form and stored as the product's unit.
                    unit = ISOPeriodFormat.standard().print(totalPeriod);
                }
                product.setUnit(unit);

                Element productPriceElement =
                        (Element) priceListItemElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "productPrice").item(0);
                // Amounts go through Double.parseDouble, so non-numeric text throws
                // NumberFormatException to the caller.
                double priceWithoutTaxes =
                        Double.parseDouble(productPriceElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "beforeDiscountNetAmount").item(0).getTextContent());
                product.setPriceWithoutTaxes(priceWithoutTaxes);

                double taxAmount =
                        Double.parseDouble(productPriceElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "beforeDiscountTaxAmount").item(0).getTextContent());
                product.setTaxAmount(taxAmount);

                String priceCurrency =
                        productPriceElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "priceCurrency").item(0).getTextContent();
                product.setPriceCurrency(priceCurrency);

                String taxName =
                        productPriceElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "taxName").item(0).getTextContent();
                product.setTaxName(taxName);

                // Stored as given; it is not checked against taxAmount or the net amount.
                double taxPercentage =
                        Double.parseDouble(productPriceElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "taxPercentage").item(0).getTextContent());
                product.setTaxPercentage(taxPercentage);

                // Availability data is optional at every level. passApplicability, timeInfo,
                // unitsAvailable and validityPeriod are each looked up only when the level above
                // exists, and the setter is not called for an absent value.
                NodeList passApplicabilityNodeList =
                        priceListItemElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "passApplicability");
                if (passApplicabilityNodeList.getLength() > 0) {
                    Element passApplicabilityElement =
                            (Element) passApplicabilityNodeList.item(0);
                    NodeList timeInfoNodeList =
                            passApplicabilityElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                    "timeInfo");
                    if (timeInfoNodeList.getLength() > 0) {
                        Element timeInfoElement =
                                (Element) timeInfoNodeList.item(0);
                        NodeList unitsAvailableNodeList =
                                timeInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                        "unitsAvailable");
                        if (unitsAvailableNodeList.getLength() > 0) {
                            String unitsAvailable = unitsAvailableNodeList.item(0).getTextContent();
                            product.setUnitsAvailable(unitsAvailable);
                        }
                        NodeList validityPeriodNodeList =
                                timeInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                        "validityPeriod");
                        if (validityPeriodNodeList.getLength() > 0) {
                            String validityPeriod = validityPeriodNodeList.item(0).getTextContent();
                            product.setValidityPeriod(validityPeriod);
                        }
                    }
                }

                // Added even when optional fields are missing.
                productList.add(product);
            }
        }

        // Payment methods
        HashSet<String> paymentMethods = new HashSet<>();

        // Only the first paymentMethods element is read. Repeated names collapse in the HashSet,
        // and its iteration order does not follow the response.
        NodeList paymentMethodsNodeList =
                productsAndPaymentsElement.getElementsByTagNameNS(EAM_PRODUCT_CATALOG_NAMESPACE,
                        "paymentMethods");
        if (paymentMethodsNodeList.getLength() > 0) {
            Element paymentMethodsNode = (Element) paymentMethodsNodeList.item(0);
            NodeList paymentMethodNameNodeList =
                    paymentMethodsNode.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                            "paymentMethodName");
            for (int i = 0; i < paymentMethodNameNodeList.getLength(); i++) {
                String paymentMethodName = paymentMethodNameNodeList.item(i).getTextContent();
                paymentMethods.add(paymentMethodName);
            }
        }

        // Either part may be empty, but neither is null.
        return new BillingInformation(productList, paymentMethods);
    }

    /**
     * Builds the request for the caller's available products; its body carries only the session
     * ID.
     */
    public String createGetMyAvailableProducts() {
        String request = null;

        String body =
                "<soapenv:Body><def:GetMyAvailableConnectionProductsRequest><def:user><com:sessionId></com:sessionId></def:user></def:GetMyAvailableConnectionProductsRequest></soapenv:Body></soapenv:Envelope>";

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        Document xmlDoc = null;
        try {
            xmlDoc =
                    createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_PRODUCT_MANAGEMENT + body, dbFactory,
                            CoreLibrary.sharedInstance().getBillingAPIUser(),
                            CoreLibrary.sharedInstance().getBillingAPIPassword());
            // Positional path used by every session request: the document's first child is the
            // Envelope, its child 1 is the Body (child 0 being the Header), and the Body's first
            // child is the request element. These indices follow the template's tag order, which
            // has no whitespace between tags. Adding indentation or elements to a template would
            // shift them.
            Node requestNode =
                    xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
            // request → def:user → com:sessionId.
            Element sessionIDElement =
                    (Element) requestNode.getFirstChild().getFirstChild();
            // Added as a text node, so characters such as < or & in the session ID are kept as
            // text rather than parsed as markup.
            Text sessionIDText =
                    xmlDoc.createTextNode(getSessionID());
            sessionIDElement.appendChild(sessionIDText);

            request = convertXMLToString(xmlDoc);
        } catch (SAXException e) {
            Log.e(TAG, "An exception occurred while creating a GetMyProducts request", e);
        } catch (IOException e) {
            Log.e(TAG, "An exception occurred while creating a GetMyProducts request", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "An exception occurred while creating a GetMyProducts request", e);
        } catch (TransformerConfigurationException e) {
            Log.e(TAG, "An exception occurred while creating a GetMyProducts request", e);
        } catch (TransformerException e) {
            Log.e(TAG, "An exception occurred while creating a GetMyProducts request", e);
        }

        // Null after a logged exception.
        return request;
    }

    /**
     * Parses the pass list into a map keyed by each pass's sourceEventId. The invalid-input check
     * runs before the internal-error check, so if both would throw, the invalid-input exception is
     * the one raised.
     */
    public HashMap<String, Product> processGetMyProductsResponse(String response)
            throws InvalidInputException, XPathExpressionException, IOException,
            InternalErrorException, ParserConfigurationException, SAXException {

        manageInvalidInputErrors(response);
        manageInternalErrors(response);

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Namespace-aware for the same reason as in the catalog parser.
        dbFactory.setNamespaceAware(true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        Document xmlDoc =
                dBuilder.parse(new InputSource(new StringReader(response)));

        // Returned empty when no passProducts element is present.
        HashMap<String, Product> productsMap = new HashMap<>();

        // Body
        Element getAvailableAndConnectionProducts =
                (Element) xmlDoc.getFirstChild().getFirstChild();

        NodeList passProductsElements =
                getAvailableAndConnectionProducts.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "passProducts");

        // Only the first passProducts element is read.
        if (passProductsElements.getLength() > 0) {
            Element passProductsElement = (Element) passProductsElements.item(0);

            NodeList passInfoNodeList = passProductsElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                    "passInfo");

            for (int i = 0; i < passInfoNodeList.getLength(); i++) {
                Product product = new Product();

                Element passInfoNodeElement = (Element) passInfoNodeList.item(i);

                // Here passId, productName, productDescription, type, unit, assignDate,
                // beingBurnt, numUnitsLimit, numUnitsRemaining and sourceEventId are all required;
                // a missing one throws NullPointerException from item(0).
                Element passDetailsElement =
                        (Element) passInfoNodeElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "passDetails").item(0);
                String passID = passDetailsElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "passId").item(0).getTextContent();
                product.setPassID(passID);

                String productName = passDetailsElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "productName").item(0).getTextContent();
                product.setProductName(productName);

                String productDescription = passDetailsElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "productDescription").item(0).getTextContent();
                product.setProductDescription(productDescription);

                Element productCategoryElement = (Element) passDetailsElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "productCategory").item(0);
                String type = productCategoryElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "type").item(0).getTextContent();
                product.setType(type);
                String unit = productCategoryElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "unit").item(0).getTextContent();
                product.setUnit(unit);

                Element assignmentInfoElement =
                        (Element) passInfoNodeElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "assignmentInfo").item(0);
                String assignDate = assignmentInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "assignDate").item(0).getTextContent();
                product.setAssignDate(assignDate);
                String beingBurnt = assignmentInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "beingBurnt").item(0).getTextContent();
                // Only the exact lowercase text "true" sets the flag; "TRUE", "1" or any other
                // value counts as false.
                product.setBeingBurnt(beingBurnt.equals("true"));

                // validityStart and validityEnd are optional and set to null when absent.
                NodeList validityStartNodeList = assignmentInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "validityStart");
                String validityStart = null;
                if (validityStartNodeList.getLength() > 0) {
                    validityStart = validityStartNodeList.item(0).getTextContent();
                }
                product.setValidityStart(validityStart);
                NodeList validityEndNodeList = assignmentInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "validityEnd");
                String validityEnd = null;
                if (validityEndNodeList.getLength() > 0) {
                    validityEnd = validityEndNodeList.item(0).getTextContent();
                }
                product.setValidityEnd(validityEnd);
                String numUnitsLimit = assignmentInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "numUnitsLimit").item(0).getTextContent();
                String numUnitsRemaining = assignmentInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "numUnitsRemaining").item(0).getTextContent();
                // The limit is stored through setUnitsAvailable, the same setter the catalog
                // parser uses for unitsAvailable.
                product.setUnitsAvailable(numUnitsLimit);
                product.setUnitsRemaining(numUnitsRemaining);
                String key = assignmentInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "sourceEventId").item(0).getTextContent();

                // A repeated sourceEventId keeps only the last pass with that key, and the HashMap
                // does not keep response order.
                productsMap.put(key, product);
            }
        }

        return productsMap;
    }

    /**
     * Offset and limit are written as decimal text with no range checks, so zero or negative
     * values are sent as given. The sort order is fixed to DESC by the template.
     */
    public String createSearchMyBilledPurchases(int offset, int limit) {
        String request = null;

        String body =
                "<soapenv:Body><def:SearchMyBilledPurchasesRequest><def:searchPurchase><com:user><com:sessionId></com:sessionId></com:user></def:searchPurchase><def:offset></def:offset><def:limit></def:limit><def:sortOrder>DESC</def:sortOrder></def:SearchMyBilledPurchasesRequest></soapenv:Body></soapenv:Envelope>";

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        Document xmlDoc = null;
        try {
            xmlDoc =
                    createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_PURCHASES + body, dbFactory,
                            CoreLibrary.sharedInstance().getBillingAPIUser(),
                            CoreLibrary.sharedInstance().getBillingAPIPassword());
            Node requestNode =
                    xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
            // The session ID sits one level deeper here: request → def:searchPurchase → com:user →
            // com:sessionId.
            Element sessionIDElement =
                    (Element) requestNode.getFirstChild().getFirstChild().getFirstChild();
            Text sessionIDText =
                    xmlDoc.createTextNode(getSessionID());
            sessionIDElement.appendChild(sessionIDText);

            // Children of the request, in template order, are searchPurchase (0), offset (1),
            // limit (2) and sortOrder (3).
            Element offsetElement =
                    (Element) requestNode.getChildNodes().item(1);
            Text offsetText =
                    xmlDoc.createTextNode(String.valueOf(offset));
            offsetElement.appendChild(offsetText);

            Element limitElement =
                    (Element) requestNode.getChildNodes().item(2);
            Text limitText =
                    xmlDoc.createTextNode(String.valueOf(limit));
            limitElement.appendChild(limitText);

            request = convertXMLToString(xmlDoc);
        } catch (SAXException e) {
            Log.e(TAG, "An exception occurred while creating a SearchMyBilledPurchases request", e);
        } catch (IOException e) {
            Log.e(TAG, "An exception occurred while creating a SearchMyBilledPurchases request", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "An exception occurred while creating a SearchMyBilledPurchases request", e);
        } catch (TransformerConfigurationException e) {
            Log.e(TAG, "An exception occurred while creating a SearchMyBilledPurchases request", e);
        } catch (TransformerException e) {
            Log.e(TAG, "An exception occurred while creating a SearchMyBilledPurchases request", e);
        }

        return request;
    }

    /**
     * Each purchaseOrder becomes one Product keyed by its orderId. A repeated orderId keeps only
     * the last order, and an absent purchaseOrders element gives an empty map.
     */
    public HashMap<String, Product> processSearchMyBilledPurchasesResponse(String response)
            throws InvalidInputException, XPathExpressionException,
            IOException, InternalErrorException, ParserConfigurationException, SAXException {

        manageInvalidInputErrors(response);
        manageInternalErrors(response);

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        Document xmlDoc =
                dBuilder.parse(new InputSource(new StringReader(response)));

        HashMap<String, Product> productHashMap = new HashMap<>();

        // Body
        Element searchMyBilledPurchases =
                (Element) xmlDoc.getFirstChild().getFirstChild();

        NodeList purchaseOrdersNodeList =
                searchMyBilledPurchases.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "purchaseOrders");

        if (purchaseOrdersNodeList.getLength() > 0) {
            Element purchaseOrdersElement = (Element) purchaseOrdersNodeList.item(0);

            NodeList purchaseOrderNodeList = purchaseOrdersElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                    "purchaseOrder");

            for (int i = 0; i < purchaseOrderNodeList.getLength(); i++) {
                Product product = new Product();

                Element purchaseOrderElement = (Element) purchaseOrderNodeList.item(i);

                Element orderInfoElement =
                        (Element) purchaseOrderElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "orderInfo").item(0);
                // orderTimestamp must be an integer that fits in a long. It is stored as parsed,
                // with no unit conversion.
                long orderTimestamp = Long.parseLong(orderInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "orderTimestamp").item(0).getTextContent());
                product.setOrderTimestamp(orderTimestamp);

                Element orderDetailsElement = (Element) purchaseOrderElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "orderDetails").item(0);
                Element orderItemsElement =
                        (Element) orderDetailsElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "orderItems").item(0);
                // Every orderItem writes into the same Product. When an order has several items,
                // the last one's type, unit, name and description remain; an order with no items
                // keeps only its timestamp.
                NodeList orderItemNodeList =
                        orderItemsElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                "orderItem");
                for (int j = 0; j < orderItemNodeList.getLength(); j++) {
                    Element orderItemElement =
                            (Element) orderItemNodeList.item(j);
                    Element productCategoryElement =
                            (Element) orderItemElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                                    "productCategory").item(0);
                    String type = productCategoryElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                            "type").item(0).getTextContent();
                    product.setType(type);

                    NodeList unitNodeList = productCategoryElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                            "unit");
                    String unit = null;
                    // unit is optional here and stays null when absent.
                    if (unitNodeList.getLength() > 0) {
                        unit = unitNodeList.item(0).getTextContent();
                    }
                    product.setUnit(unit);

                    String productName = orderItemElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                            "productName").item(0).getTextContent();
                    String productDescription = orderItemElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                            "productDescription").item(0).getTextContent();
                    product.setProductName(productName);
                    product.setProductDescription(productDescription);
                }
                // Read after the item loop from the same orderInfo element that supplied the
                // timestamp.
                String key = orderInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "orderId").item(0).getTextContent();

                productHashMap.put(key, product);
            }
        }

        return productHashMap;
    }

    /**
     * Delegates with a null channel, which selects DEFAULT_CHANNEL_NAME.
     */
    public String createProcessPurchaseRequest(Product product, String transactionID,
                                               String paymentMethod, String successURL,
                                               String errorURL, boolean burnPass) {
        return createProcessPurchaseRequest(product, transactionID, paymentMethod, successURL, errorURL, burnPass, null);
    }

    /**
     * Builds a purchase request for one unit of the product. The template holds the session,
     * purchase details (channel, language, success and error URLs), billing details (payment
     * method, burn flag) and one order item whose quantity is fixed at 1. Only getProductName is
     * read from the product; a null product throws NullPointerException, which none of the catch
     * blocks handles.
     */
    public String createProcessPurchaseRequest(Product product, String transactionID,
                                               String paymentMethod, String successURL,
                                               String errorURL, boolean burnPass,
                                               String channelName) {
        String request = null;

        // The channel is concatenated into the template string, not added as a text node.
        String channel = channelName != null ? channelName : DEFAULT_CHANNEL_NAME;

        String body =
                "<soapenv:Body><def:ProcessMyPurchaseRequest><def:user><com:sessionId></com:sessionId></def:user><def:purchaseCart><com:purchaseDetails><com:salesChannelName>" +
                        channel +
                        "</com:salesChannelName><com:language></com:language><com:successURL></com:successURL><com:errorURL></com:errorURL></com:purchaseDetails><com:billingDetails><com:paymentMethod></com:paymentMethod><com:burnPasses></com:burnPasses></com:billingDetails><com:orderItemList><com:orderItem><com:productName></com:productName><com:quantity>1</com:quantity></com:orderItem></com:orderItemList></def:purchaseCart></def:ProcessMyPurchaseRequest></soapenv:Body></soapenv:Envelope>";

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        Document xmlDoc = null;
        try {
            xmlDoc =
                    createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_PURCHASES + body, dbFactory,
                            CoreLibrary.sharedInstance().getBillingAPIUser(),
                            CoreLibrary.sharedInstance().getBillingAPIPassword());
            Node requestNode =
                    xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
            Element sessionIDElement =
                    (Element) requestNode.getFirstChild().getFirstChild();
            Text sessionIDText =
                    xmlDoc.createTextNode(getSessionID());
            sessionIDElement.appendChild(sessionIDText);

            // Language code of the default Locale, such as "es"; an empty code falls back to "en".
            String displayLanguage = Locale.getDefault().getLanguage();
            if (displayLanguage.isEmpty()) {
                displayLanguage = "en";
            }
            // purchaseCart is child 1 of the request. Its first child, purchaseDetails, holds
            // salesChannelName (0), language (1), successURL (2) and errorURL (3).
            Element languageElement =
                    (Element) requestNode.getChildNodes().item(1).getFirstChild().getChildNodes().item(1);
            Text languageText =
                    xmlDoc.createTextNode(displayLanguage);
            languageElement.appendChild(languageText);

            Element successURLElement =
                    (Element) requestNode.getChildNodes().item(1).getFirstChild().getChildNodes().item(2);
            // The transaction ID is appended with "&", so the caller's URL is expected to already
            // have a query string: "...?r=ok" with "42" gives "...?r=ok&transaction_id=42". A null
            // URL becomes the text "null" through String.format.
            Text successURLText =
                    xmlDoc.createTextNode(String.format("%s&transaction_id=%s", successURL, transactionID));
            successURLElement.appendChild(successURLText);

            Element errorURLElement =
                    (Element) requestNode.getChildNodes().item(1).getFirstChild().getChildNodes().item(3);
            // Built the same way as the success URL, with the same transaction ID.
            Text errorURLText =
                    xmlDoc.createTextNode(String.format("%s&transaction_id=%s", errorURL, transactionID));
            errorURLElement.appendChild(errorURLText);
            // purchaseCart child 1 is billingDetails, holding paymentMethod (0) and burnPasses
            // (1).
            Element paymentMethodElement =
                    (Element) requestNode.getChildNodes().item(1).getChildNodes().item(1).getFirstChild();
            Text paymentMethodText =
                    xmlDoc.createTextNode(paymentMethod);
            paymentMethodElement.appendChild(paymentMethodText);
            Element burnPassesElement =
                    (Element) requestNode.getChildNodes().item(1).getChildNodes().item(1).getChildNodes().item(1);
            // Written as the literal text "true" or "false".
            Text burnPassesText =
                    xmlDoc.createTextNode(burnPass ? "true" : "false");
            burnPassesElement.appendChild(burnPassesText);
            // purchaseCart child 2 leads to orderItemList → orderItem → productName; the quantity
            // sibling keeps the template value of 1.
            Element productNameElement =
                    (Element) requestNode.getChildNodes().item(1).getChildNodes().item(2).getFirstChild().getFirstChild();
            Text productNameText =
                    xmlDoc.createTextNode(product.getProductName());
            productNameElement.appendChild(productNameText);

            request = convertXMLToString(xmlDoc);
        } catch (SAXException e) {
            Log.e(TAG, "An exception occurred while creating a ProcessPurchase request", e);
        } catch (IOException e) {
            Log.e(TAG, "An exception occurred while creating a ProcessPurchase request", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "An exception occurred while creating a ProcessPurchase request", e);
        } catch (TransformerConfigurationException e) {
            Log.e(TAG, "An exception occurred while creating a ProcessPurchase request", e);
        } catch (TransformerException e) {
            Log.e(TAG, "An exception occurred while creating a ProcessPurchase request", e);
        }

        // Null after a logged exception.
        return request;
    }

    /**
     * Turns the purchase response into a PurchaseOrder and also keeps both values for
     * getPaymentURI and getPurchaseID. orderInfo, purchaseId, paymentInfo, schema and url are
     * required; urlParameters is optional.
     */
    public PurchaseOrder processProcessPurchaseResponse(String response) throws InvalidInputException, XPathExpressionException,
            IOException, InternalErrorException, ParserConfigurationException, SAXException {

        manageInvalidInputErrors(response);
        manageInternalErrors(response);

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        Document xmlDoc =
                dBuilder.parse(new InputSource(new StringReader(response)));

        // Body
        Element processPurchaseResponse =
                (Element) xmlDoc.getFirstChild().getFirstChild();

        Element orderInfoElement =
                (Element) processPurchaseResponse.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "orderInfo").item(0);
        mPurchaseID = orderInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                "purchaseId").item(0).getTextContent();
        Element paymentInfoElement =
                (Element) processPurchaseResponse.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "paymentInfo").item(0);
        String schema = paymentInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                "schema").item(0).getTextContent();
        String url = paymentInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                "url").item(0).getTextContent();
        Element urlParametersElement =
                (Element) paymentInfoElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                        "urlParameters").item(0);
        StringBuilder paymentURIStringBuilder = new StringBuilder();
        // The scheme is lowercased with the default Locale and joined to url with "://"; any
        // parameters follow as a query string.
        String paymentURI = String.format("%s://%s", schema.toLowerCase(), url);
        paymentURIStringBuilder.append(paymentURI);
        // With no urlParameters element, the URI has no query part.
        if (urlParametersElement != null) {
            NodeList urlParameterNodeList = urlParametersElement.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE,
                    "urlParameter");
            // The first parameter gets a "?" prefix and every later one gets "&".
            boolean firstParam = true;
            for (int i = 0; i < urlParameterNodeList.getLength(); i++) {
                Element urlParameterElement =
                        (Element) urlParameterNodeList.item(i);
                String name =
                        urlParameterElement.getChildNodes().item(0).getTextContent();
                String value =
                        Uri.encode(urlParameterElement.getChildNodes().item(1).getTextContent());
                paymentURIStringBuilder.append(firstParam ? "?" : "&");
                paymentURIStringBuilder.append(name);
                paymentURIStringBuilder.append("=");
                paymentURIStringBuilder.append(value);
                firstParam = false;
            }
        }
        // Assigned only after the whole URI is built, so a failure above leaves the previous
        // value.
        mPaymentURI = paymentURIStringBuilder.toString();

        return new PurchaseOrder(mPaymentURI, mPurchaseID);
    }

    /**
     * Value from the last purchase response processed on this instance, or null if there was none.
     */
    public String getPaymentURI() {
        return mPaymentURI;
    }

    /**
     * Purchase ID from the last purchase response processed on this instance; null before the
     * first.
     */
    public String getPurchaseID() {
        return mPurchaseID;
    }

    /**
     * Builds a status request. purchaseID is written as text into def:purchaseId, which is child 1
     * of the request after def:user.
     */
    public String createGetMyPurchaseStatusRequest(String purchaseID) {
        String request = null;

        String body =
                "<soapenv:Body><def:GetMyPurchaseStatusRequest><def:user><com:sessionId></com:sessionId></def:user><def:purchaseId></def:purchaseId></def:GetMyPurchaseStatusRequest></soapenv:Body></soapenv:Envelope>";

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        Document xmlDoc = null;
        try {
            xmlDoc =
                    createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_PURCHASES + body, dbFactory,
                            CoreLibrary.sharedInstance().getBillingAPIUser(),
                            CoreLibrary.sharedInstance().getBillingAPIPassword());
            Node requestNode =
                    xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
            Element sessionIDElement =
                    (Element) requestNode.getFirstChild().getFirstChild();
            Text sessionIDText =
                    xmlDoc.createTextNode(getSessionID());
            sessionIDElement.appendChild(sessionIDText);

            Element purchaseIDElement =
                    (Element) requestNode.getChildNodes().item(1);
            Text purchaseIDText =
                    xmlDoc.createTextNode(purchaseID);
            purchaseIDElement.appendChild(purchaseIDText);

            request = convertXMLToString(xmlDoc);
        } catch (SAXException e) {
            Log.e(TAG, "An exception occurred while creating a GetMyPurchaseStatus request", e);
        } catch (IOException e) {
            Log.e(TAG, "An exception occurred while creating a GetMyPurchaseStatus request", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "An exception occurred while creating a GetMyPurchaseStatus request", e);
        } catch (TransformerConfigurationException e) {
            Log.e(TAG, "An exception occurred while creating a GetMyPurchaseStatus request", e);
        } catch (TransformerException e) {
            Log.e(TAG, "An exception occurred while creating a GetMyPurchaseStatus request", e);
        }

        return request;
    }

    /**
     * The status is searched for anywhere in the document under the common-types namespace and
     * returned as raw text. If the response has no purchaseStatus element, item(0) is null and the
     * call throws NullPointerException.
     */
    public String processGetMyPurchaseStatusResponse(String response) throws InvalidInputException, XPathExpressionException,
            IOException, InternalErrorException, ParserConfigurationException, SAXException {

        manageInvalidInputErrors(response);
        manageInternalErrors(response);

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        Document xmlDoc =
                dBuilder.parse(new InputSource(new StringReader(response)));

        NodeList purchaseStatusNodeList =
                xmlDoc.getElementsByTagNameNS(EAM_COMMON_TYPES_NAMESPACE, "purchaseStatus");

        return purchaseStatusNodeList.item(0).getTextContent();
    }

    /**
     * Builds a request to burn one pass. passID goes into def:passId, child 1 of the request after
     * def:user.
     */
    public String createBurnPassRequest(String passID) {
        String request = null;

        String body =
                "<soapenv:Body><def:BurnMyPassRequest><def:user><com:sessionId></com:sessionId></def:user><def:passId></def:passId></def:BurnMyPassRequest></soapenv:Body></soapenv:Envelope>";

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        Document xmlDoc = null;
        try {
            xmlDoc =
                    createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_PRODUCT_MANAGEMENT + body, dbFactory,
                            CoreLibrary.sharedInstance().getBillingAPIUser(),
                            CoreLibrary.sharedInstance().getBillingAPIPassword());
            Node requestNode =
                    xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
            Element sessionIDElement =
                    (Element) requestNode.getFirstChild().getFirstChild();
            Text sessionIDText =
                    xmlDoc.createTextNode(getSessionID());
            sessionIDElement.appendChild(sessionIDText);

            Element passIDElement =
                    (Element) requestNode.getChildNodes().item(1);
            Text passIDText =
                    xmlDoc.createTextNode(passID);
            passIDElement.appendChild(passIDText);

            request = convertXMLToString(xmlDoc);
        } catch (SAXException e) {
            Log.e(TAG, "An exception occurred while creating a BurnPass request", e);
        } catch (IOException e) {
            Log.e(TAG, "An exception occurred while creating a BurnPass request", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "An exception occurred while creating a BurnPass request", e);
        } catch (TransformerConfigurationException e) {
            Log.e(TAG, "An exception occurred while creating a BurnPass request", e);
        } catch (TransformerException e) {
            Log.e(TAG, "An exception occurred while creating a BurnPass request", e);
        }

        return request;
    }

    /**
     * Only checks the response for errors. It returns normally when neither check throws and reads
     * no data from the body.
     */
    public void processBurnPassResponse(String response)
            throws InternalErrorException, XPathExpressionException, UnsupportedEncodingException,
                InvalidInputException {
        manageInvalidInputErrors(response);
        manageInternalErrors(response);
    }
}
