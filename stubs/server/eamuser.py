"""Stand-in for the EAM user API (SOAP 1.1, core UserManager / UserServicesManager), host users.api.example,
base path /eamuser/v1. Serves the login (/myUserAuthentication) for the users listed in eamusers.txt
("user password accountStatus" per line): a known user with the right password and status ACTIVE gets a new
session id (SESSIONS: session id -> user name; a billing stand-in reads it through `import eamuser`); others
get the fault the app maps.
Requests must carry a valid WS-Security UsernameToken digest of the app's service account.
"""
import base64, hashlib, os, uuid
import xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
BASE = "/eamuser/v1"
SERVICE_ACCOUNTS = {"mobileappuser": "PLACEHOLDER_PASSWORD"}  # BuildConfig.EAMUSER_USER / EAMUSER_PASS
NS_AUTH = "http://service.ws.users.example/schema/definitionsMyUserAuthentication"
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
    return 200, {"Content-Type": "text/xml; charset=utf-8"}, ENVELOPE % (
        '<ns2:LoginResponse xmlns:ns2="%s"><ns2:sessionId>%s</ns2:sessionId></ns2:LoginResponse>' % (NS_AUTH, session))


OPERATIONS = {BASE + "/myUserAuthentication": login}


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
