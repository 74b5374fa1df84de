"""Stand-in for the hotspot gateway and the connection-manager files (hotspot login, issue #3).

- status.hotspots.example, portal-check.example (connectivity checks): "CONNECTED" once a user has logged in,
  otherwise a redirect to the portal's welcome page, as a captive portal does.
- portal.hotspots.example: the captive portal. /welcome carries the WISPr Redirect message with the LoginURL;
  POST /login (UserName, Password) checks users.txt and answers with a WISPr AuthenticationReply
  (ResponseCode 50, or 100 with the hotspot's FONResponseCode: 902 wrong user or password, 901 no credit,
  903 blocked); /logoff ends the session.
- cm.example: /CM/managedNetworksVersion.txt (the rules file's modification time), /CM/managedNetworksInfo.xml,
  /CM/androidNetworksInfo.json, served from the files beside this one.
"""
import os

HERE = os.path.dirname(os.path.abspath(__file__))
PORTAL = "https://portal.hotspots.example"
RULES = os.path.join(HERE, "managed_networks_info.xml")
NETWORKS = os.path.join(HERE, "android_networks_info.json")
ERRORS = {"nocredit": 901, "blocked": 903}

session = None  # the user name logged in through the portal, if any


def reset():
    global session
    session = None


def wispr(message):
    return ('<html><head><title>Hotspot login</title></head><body>Hotspot login\n<!--\n'
            '<WISPAccessGatewayParam xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" '
            'xsi:noNamespaceSchemaLocation="http://www.wballiance.net/wispr_2_0.xsd">%s</WISPAccessGatewayParam>\n'
            '-->\n</body></html>' % message)


def users():
    with open(os.path.join(HERE, "users.txt")) as f:
        rows = [line.split() for line in f if line.strip() and not line.startswith("#")]
    return {r[0]: (r[1], r[2]) for r in rows}


def check(req):
    if session is not None:
        return 200, {"Content-Type": "text/plain"}, "CONNECTED\n"
    return 302, {"Location": PORTAL + "/welcome"}, ""


def portal(req):
    global session
    if req.path == "/welcome":
        return 200, {}, wispr("<Redirect><AccessProcedure>1.0</AccessProcedure>"
                              "<AccessLocation>stand-in</AccessLocation><LocationName>Hotspot</LocationName>"
                              "<LoginURL>%s/login</LoginURL><MessageType>100</MessageType>"
                              "<ResponseCode>0</ResponseCode></Redirect>" % PORTAL)
    if req.path == "/login" and req.method == "POST":
        user, password = req.form.get("UserName"), req.form.get("Password")
        account = users().get(user)
        if account is None or account[0] != password:
            error = 902
        else:
            error = ERRORS.get(account[1])
        if error is None:
            session = user
            return 200, {}, wispr("<AuthenticationReply><MessageType>120</MessageType><ResponseCode>50</ResponseCode>"
                                  "<LogoffURL>%s/logoff</LogoffURL></AuthenticationReply>" % PORTAL)
        return 200, {}, wispr("<AuthenticationReply><MessageType>120</MessageType><ResponseCode>100</ResponseCode>"
                              "<FONResponseCode>%d</FONResponseCode></AuthenticationReply>" % error)
    if req.path == "/logoff":
        session = None
        return 200, {}, wispr("<LogoffReply><MessageType>130</MessageType><ResponseCode>150</ResponseCode>"
                              "</LogoffReply>")
    return 404, {}, "not found"


def files(req):
    if req.path == "/CM/managedNetworksVersion.txt":
        return 200, {"Content-Type": "text/plain"}, "%d\n" % int(os.path.getmtime(RULES))
    if req.path == "/CM/managedNetworksInfo.xml":
        return 200, {"Content-Type": "text/xml"}, open(RULES, "rb").read()
    if req.path == "/CM/androidNetworksInfo.json":
        return 200, {"Content-Type": "application/json"}, open(NETWORKS, "rb").read()
    return 404, {}, "not found"


HOSTS = {"status.hotspots.example": check, "portal-check.example": check,
         "portal.hotspots.example": portal, "cm.example": files}
