"""Stand-in for the EAM user API (SOAP 1.1, core UserManager / UserServicesManager), host users.api.example,
base path /eamuser/v1. Serves the login (/myUserAuthentication) for the users listed in eamusers.txt
("user password accountStatus" per line): a known user with the right password and status ACTIVE gets a new
session id (SESSIONS: session id -> user name; a billing stand-in reads it through `import eamuser`); others
get the fault the app maps.
Also registration (/userManagement CreateUser) and the signed-in user's record (/myUserManagement: GetMyUser and
the UpdateMyUser* requests, on the session): a user's record is kept in USERS beside the password and status.
Requests must carry a valid WS-Security UsernameToken digest of the app's service account.
"""
import base64, hashlib, os, uuid
import xml.etree.ElementTree as ET
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
BASE = "/eamuser/v1"
SERVICE_ACCOUNTS = {"mobileappuser": "PLACEHOLDER_PASSWORD"}  # BuildConfig.EAMUSER_USER / EAMUSER_PASS
NS_AUTH = "http://service.ws.users.example/schema/definitionsMyUserAuthentication"
NS_CREATE = "http://service.ws.users.example/schema/definitionsUserManagement"
NS_MY = "http://service.ws.users.example/schema/definitionsMyUserManagement"
ENVELOPE = ('<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"><soapenv:Body>%s'
            '</soapenv:Body></soapenv:Envelope>')
MAX_USER_NAME = 64
USERS = {}      # user name -> {password, status}
SESSIONS = {}   # session id -> user name


def reset():
    USERS.clear()
    SESSIONS.clear()
    with open(os.path.join(HERE, "eamusers.txt")) as f:
        for line in f:
            if line.strip() and not line.startswith("#"):
                name, password, status = line.split()
                USERS[name] = {"password": password, "status": status}


def find(root, name):
    """First element whose local name is name (the app's prefixes vary by service)."""
    return next((e for e in root.iter() if e.tag.rsplit("}", 1)[-1] == name), None)


def text(root, name):
    e = find(root, name)
    return (e.text or "") if e is not None else ""


def wsse_ok(root):
    """Standard UsernameToken digest: Base64(SHA1(nonce bytes + created + password))."""
    password = SERVICE_ACCOUNTS.get(text(root, "Username"))
    if password is None:
        return False
    raw = base64.b64decode(text(root, "Nonce")) + (text(root, "Created") + password).encode("utf-8")
    return base64.b64encode(hashlib.sha1(raw).digest()).decode() == text(root, "Password")


def fault(code, reason):
    return 500, {"Content-Type": "text/xml; charset=utf-8"}, ENVELOPE % (
        '<soapenv:Fault xmlns:ns1="%s"><faultcode>ns1:%s</faultcode><faultstring>%s</faultstring>'
        '</soapenv:Fault>' % (NS_AUTH, code, reason))


def login(root):
    name, password = text(root, "userName"), text(root, "password")
    if len(name) > MAX_USER_NAME:
        return fault("Client.INVALID_INPUT.USER_NAME_LENGTH_TOO_LONG", "User name too long")
    user = USERS.get(name)
    if user is None:
        return fault("Client.USER_NOT_FOUND", "User not found")
    if user["password"] != password:
        return fault("Client.INCORRECT_PASSWORD", "Incorrect password")
    if user["status"] != "ACTIVE":
        return fault("Client.INVALID_INPUT.INVALID_ACCOUNT", "Account is " + user["status"])
    session = uuid.uuid4().hex
    SESSIONS[session] = name
    return ok(NS_AUTH, "LoginResponse", "<ns2:sessionId>%s</ns2:sessionId>" % session)


CONTACT = "contactId fullName email fax phone1 phone2 timeZone title language".split()
ADDRESS = "addressLine1 addressLine2 addressLine3 city postalCode countryId".split()


def children(root, name):
    return [e for e in root.iter() if e.tag.rsplit("}", 1)[-1] == name]


def fields(e, names):
    return {n: text(e, n) for n in names}


def record(user):
    """The user's account record, made on first use (users of eamusers.txt have an empty one)."""
    return user.setdefault("record", {"uuid": uuid.uuid4().hex, "externalId": "", "profileName": "", "rsCycleName": "",
                                      "currency": "", "accept": "false", "attributes": [], "contacts": [],
                                      "taxes": [], "payments": []})


def update(rec, root, op):
    """Takes what a CreateUser or UpdateMyUser* request sends into the record."""
    if op in ("CreateUserRequest", "UpdateMyUserDetailsRequest"):
        for name in ("externalId", "profileName", "rsCycleName", "currency"):
            if find(root, name) is not None:
                rec[name] = text(root, name)
        rec["accept"] = text(root, "acceptCommunication") or rec["accept"]
    if find(root, "accountAttributes") is not None:
        rec["attributes"] = [(text(a, "name"), text(a, "value")) for a in children(root, "attribute")]
    if find(root, "contacts") is not None:
        rec["contacts"] = [dict(fields(c, CONTACT + ADDRESS), type=text(c, "contactTypeName"),
                                contactId=text(c, "contactId") or uuid.uuid4().hex[:8])
                           for c in children(root, "contactAssignment")]
    if find(root, "taxIdentifiers") is not None:
        rec["taxes"] = [(text(t, "taxNumberTypeName"), text(t, "taxNumber")) for t in children(root, "taxIdentifier")]
    if op == "CreateUserRequest" and find(root, "paymentDetails") is not None or op == "UpdateMyUserPayDetailsRequest":
        rec["payments"] = [dict(fields(p, ("paymentSystemName", "value", "comments")),
                                isDefault=text(p, "isDefault")) for p in children(root, "paymentDetail")]


def ok(ns, op, content=""):
    return 200, {"Content-Type": "text/xml; charset=utf-8"}, ENVELOPE % (
        '<ns2:%s xmlns:ns2="%s">%s</ns2:%s>' % (op, ns, content, op))


def create_user(root):
    credentials = [fields(c, ("credentialType", "userName", "password")) for c in children(root, "credential")]
    login_names = [c for c in credentials if c["credentialType"] == "USER_NAME"]
    if not login_names or not login_names[0]["userName"] or not login_names[0]["password"]:
        return fault("Client.INVALID_INPUT", "A user name and a password are required")
    name = login_names[0]["userName"]
    if len(name) > MAX_USER_NAME:
        return fault("Client.INVALID_INPUT.USER_NAME_LENGTH_TOO_LONG", "User name too long")
    if name in USERS:
        return fault("Client.CONFLICT.USER_ALREADY_EXISTS", "User already exists")
    USERS[name] = {"password": login_names[0]["password"], "status": "ACTIVE"}
    update(record(USERS[name]), root, "CreateUserRequest")
    return ok(NS_CREATE, "CreateUserResponse", "<ns2:uuid>%s</ns2:uuid>" % record(USERS[name])["uuid"])


def xml(name, value):
    return "<%s>%s</%s>" % (name, escape(value or ""), name)


def user_xml(name, user):
    """GetMyUser answer: unprefixed elements in the order the app reads them; a contact's fields and a payment's
    comments that were never given are left out, as optional elements."""
    rec = record(user)
    out = ("<identifiers>%s%s<credentials><credential>%s%s</credential></credentials></identifiers>"
           % (xml("uuid", rec["uuid"]), xml("externalId", rec["externalId"]) if rec["externalId"] else "",
              xml("credentialType", "USER_NAME"), xml("userName", name)))
    out += "<userDetails>%s<billingDetails>%s</billingDetails>%s</userDetails>" % (
        xml("accountStatus", user["status"]), "".join(xml(n, rec[n]) for n in ("profileName", "rsCycleName", "currency")),
        xml("acceptCommunication", rec["accept"]))
    if rec["attributes"]:
        out += "<accountAttributes>%s</accountAttributes>" % "".join(
            "<attribute>%s%s</attribute>" % (xml("name", n), xml("value", v)) for n, v in rec["attributes"])
    if rec["contacts"]:
        out += "<contacts>%s</contacts>" % "".join(
            "<contactAssignment>%s<contact>%s</contact><address>%s</address></contactAssignment>"
            % (xml("contactTypeName", c["type"]), "".join(xml(n, c[n]) for n in CONTACT if c[n]),
               "".join(xml(n, c[n]) for n in ADDRESS if c[n])) for c in rec["contacts"])
    if rec["taxes"]:
        out += "<taxIdentifiers>%s</taxIdentifiers>" % "".join(
            "<taxIdentifier>%s%s</taxIdentifier>" % (xml("taxNumberTypeName", t), xml("taxNumber", n))
            for t, n in rec["taxes"])
    if rec["payments"]:
        out += "<paymentDetails>%s</paymentDetails>" % "".join(
            "<paymentDetail>%s</paymentDetail>" % "".join(xml(n, p[n]) for n in ("paymentSystemName", "value",
                                                                                  "comments", "isDefault")
                                                          if n != "comments" or p[n])
            for p in rec["payments"])
    return out


def my_user(root):
    name = SESSIONS.get(text(root, "sessionId"))
    if name is None or name not in USERS:
        return fault("Client.INVALID_INPUT.INVALID_SESSION", "The session is not valid")
    user = USERS[name]
    body = next(e for e in root if e.tag.endswith("}Body"))
    op = body[0].tag.rsplit("}", 1)[-1] if len(body) else ""
    if op == "GetMyUserRequest":
        return 200, {"Content-Type": "text/xml; charset=utf-8"}, ENVELOPE % (
            '<GetMyUserResponse xmlns="%s">%s</GetMyUserResponse>' % (NS_MY, user_xml(name, user)))
    if op == "UpdateMyUserStatusRequest":
        if not text(root, "newAccountStatus"):
            return fault("Client.INVALID_INPUT", "No account status")
        user["status"] = text(root, "newAccountStatus")
    elif op.startswith("UpdateMyUser"):
        update(record(user), root, op)
    else:
        return fault("Client.INVALID_INPUT", "Unknown request " + op)
    return ok(NS_MY, op.replace("Request", "Response"))


OPERATIONS = {BASE + "/myUserAuthentication": login, BASE + "/userManagement": create_user,
              BASE + "/myUserManagement": my_user}


def handle(req):
    op = OPERATIONS.get(req.path)
    if req.method != "POST" or op is None:
        return 404, {}, "no such operation"
    try:
        root = ET.fromstring(req.body)
    except ET.ParseError as e:
        return fault("Client.INVALID_INPUT", "Malformed request: %s" % e)
    if not wsse_ok(root):
        return fault("Client.AUTHENTICATION_FAILED", "WS-Security check failed")
    return op(root)


reset()
HOSTS = {"users.api.example": handle}
