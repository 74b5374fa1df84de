"""Stand-in for the EAM billing API (https://billing.api.example/eambilling/v1; core BillingManager).
SOAP over POST: /productCatalog (catalogue and payment methods, from eambilling_catalogue.txt), /myProductManagement
(the user's passes, burning one), /myPurchases (purchase orders, their status, billed purchases). Requests carry the
WS-Security digest of the app's service account; calls other than the catalogue carry the session of the user API
stand-in (eamuser.py: its SESSIONS and its service-account check), so one sign-in serves both.
Billing is not rebuilt and answers unpaid: a purchase stays PAYMENT_PENDING; its payment page marks it
PAYMENT_NOT_COMPLETED and sends the browser to the purchase's error URL. Only a test's own control request
POST /__pay?purchaseId=.. marks it PAYED (and gives the user its pass); it answers with the success callback URL.
"""
import os, time
import xml.etree.ElementTree as ET
from xml.sax.saxutils import escape
import eamuser

BASE = "/eambilling/v1"
NS = "http://service.ws.eambilling.torsarix.com/schema/"
ENV = eamuser.ENVELOPE
XML = {"Content-Type": "text/xml; charset=UTF-8"}
PURCHASES, PASSES = {}, {}  # purchaseId -> purchase; passId -> pass (dicts)


def _catalogue():
    methods, products = [], {}
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "eambilling_catalogue.txt")) as f:
        for line in f:
            cells = line.rstrip("\n").split("|")
            if line.startswith("#") or not line.strip():
                continue
            if cells[0] == "methods":
                methods = cells[1:]
                continue
            keys = "name description type unit net tax currency taxName taxPercentage unitsAvailable validity bundle"
            p = dict(zip(keys.split(), cells))
            if p["bundle"]:
                p["bundleName"], p["quantity"] = p["bundle"].split("*")
            products[p["name"]] = p
    for p in products.values():  # a bundle lasts as long as all its passes together
        if p["bundle"]:
            p["passUnit"] = _period(_seconds(products[p["bundleName"]]["unit"]) * int(p["quantity"]))
        else:
            p["passUnit"] = p["unit"]
    return methods, products


def _seconds(period):  # P#DT#H#M (what the catalogue uses) to seconds
    days, _, t = period[1:].partition("T")
    total = int(days[:-1]) * 86400 if days else 0
    num = ""
    for c in t:
        if c.isdigit():
            num += c
        else:
            total += int(num) * {"H": 3600, "M": 60, "S": 1}[c]
            num = ""
    return total


def _period(seconds):  # whole minutes, rounded up
    d, rest = divmod(-(-max(0, int(seconds)) // 60), 1440)
    h, m = divmod(rest, 60)
    t = ("%dH" % h if h else "") + ("%dM" % m if m else "")
    if not d and not t:
        return "PT0M"
    return "P" + ("%dD" % d if d else "") + ("T" + t if t else "")


def _date(t):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t))


def reset():
    PURCHASES.clear()
    PASSES.clear()


def _el(name, *children):  # children: markup
    return "<com:%s>%s</com:%s>" % (name, "".join(children), name)


def _v(name, value):  # an element holding a text value
    return _el(name, escape(str(value)))


def _answer(service, op, content):
    return 200, XML, ENV % ('<def:%sResponse xmlns:def="%sdefinitions%s" xmlns:com="%scommonTypes">%s</def:%sResponse>'
                            % (op, NS, service, NS, content, op))


def _fault(code, text):
    return 500, XML, ENV % ('<soapenv:Fault><faultcode>ns1:Client.%s</faultcode><faultstring>%s</faultstring>'
                            '</soapenv:Fault>' % (code, escape(text)))


def _category(p, unit):
    return _el("productCategory", _v("type", p["type"]), *([_v("unit", unit)] if unit else []))


def catalogue():
    methods, products = _catalogue()
    items = []
    for p in products.values():
        parts = [_el("productDetail", _v("productName", p["name"]), _v("productDescription", p["description"]),
                     _category(p, p["unit"])),
                 _el("productPrice", _v("beforeDiscountNetAmount", p["net"]), _v("beforeDiscountTaxAmount", p["tax"]),
                     _v("priceCurrency", p["currency"]), _v("taxName", p["taxName"]),
                     _v("taxPercentage", p["taxPercentage"])),
                 _el("passApplicability", _el("timeInfo", _v("unitsAvailable", p["unitsAvailable"]),
                                                          _v("validityPeriod", p["validity"])))]
        if p["bundle"]:
            inner = products[p["bundleName"]]
            parts.append(_el("bundleItems", _el("bundleItem", _v("productName", inner["name"]),
                                                _category(inner, inner["unit"]), _v("quantity", p["quantity"]))))
        items.append(_el("priceListItem", *parts))
    return _answer("ProductCatalog", "GetProductsAndPayments",
                   '<def:priceList>%s</def:priceList><def:paymentMethods>%s</def:paymentMethods>'
                   % ("".join(items), "".join(_v("paymentMethodName", m) for m in methods)))


def _remaining(ps, now):
    return _seconds(ps["unit"]) if ps["end"] is None else ps["end"] - now


def product_management(root, op, user):
    now = time.time()
    mine = {k: ps for k, ps in PASSES.items() if ps["user"] == user}
    if op == "GetMyAvailableConnectionProductsRequest":
        infos = []
        for pid, ps in mine.items():
            if _remaining(ps, now) <= 0:
                continue
            p = ps["product"]
            dates = [_v("validityStart", _date(ps["start"])), _v("validityEnd", _date(ps["end"]))] if ps["end"] else []
            infos.append(_el("passInfo",
                             _el("passDetails", _v("passId", pid), _v("productName", p["name"]),
                                 _v("productDescription", p["description"]), _category(p, ps["unit"])),
                             _el("assignmentInfo", _v("assignDate", _date(ps["assigned"])),
                                 _v("beingBurnt", "true" if ps["end"] else "false"), *dates,
                                 _v("numUnitsLimit", ps["unit"]), _v("numUnitsRemaining", _period(_remaining(ps, now))),
                                 _v("sourceEventId", ps["purchaseId"]))))
        return _answer("MyProductManagement", "GetMyAvailableConnectionProducts", _el("passProducts", *infos))
    if op == "BurnMyPassRequest":
        ps = mine.get(eamuser.text(root, "passId"))
        if ps is None or _remaining(ps, now) <= 0:
            return _fault("INVALID_INPUT.PASS_NOT_FOUND", "The user has no such pass.")
        if ps["end"] is not None:
            return _fault("INVALID_INPUT.PASS_BEING_BURNT", "The pass is already in use.")
        ps["start"], ps["end"] = now, now + _seconds(ps["unit"])
        return _answer("MyProductManagement", "BurnMyPass", "")
    return _fault("INTERNAL_ERROR", "Unknown request " + op)


def purchases(root, op, user):
    mine = {k: pu for k, pu in PURCHASES.items() if pu["user"] == user}
    if op == "ProcessMyPurchaseRequest":
        methods, products = _catalogue()
        product = products.get(eamuser.text(root, "productName"))
        if product is None or eamuser.text(root, "paymentMethod") not in methods:
            return _fault("INVALID_INPUT.PRODUCT_NOT_AVAILABLE", "Unknown product or payment method.")
        pid = "PO%d" % (1000 + len(PURCHASES))
        PURCHASES[pid] = dict(user=user, product=product, status="PAYMENT_PENDING", time=int(time.time() * 1000),
                              success=eamuser.text(root, "successURL"), error=eamuser.text(root, "errorURL"),
                              burn=eamuser.text(root, "burnPasses") == "true")
        return _answer("MyPurchases", "ProcessMyPurchase", _el("orderInfo", _v("purchaseId", pid)) + _el(
            "paymentInfo", _v("schema", "HTTPS"), _v("url", "billing.api.example%s/payment" % BASE),
            _el("urlParameters", _el("urlParameter", _v("name", "purchaseId"), _v("value", pid)))))
    if op == "GetMyPurchaseStatusRequest":
        pu = mine.get(eamuser.text(root, "purchaseId"))
        if pu is None:
            return _fault("INVALID_INPUT.PURCHASE_NOT_FOUND", "The user has no such purchase.")
        return _answer("MyPurchases", "GetMyPurchaseStatus", _v("purchaseStatus", pu["status"]))
    if op == "SearchMyBilledPurchasesRequest":
        billed = sorted((pu["time"], k) for k, pu in mine.items() if pu["status"] in ("PAYED", "BILLED"))[::-1]
        offset, limit = int(eamuser.text(root, "offset") or 0), int(eamuser.text(root, "limit") or 0)
        orders = []
        for t, k in billed[offset:offset + limit]:
            p = PURCHASES[k]["product"]
            orders.append(_el("purchaseOrder", _el("orderInfo", _v("orderTimestamp", t), _v("orderId", k)),
                              _el("orderDetails", _el("orderItems", _el(
                                  "orderItem", _category(p, p["passUnit"]), _v("productName", p["name"]),
                                  _v("productDescription", p["description"]))))))
        return _answer("MyPurchases", "SearchMyBilledPurchases", _el("purchaseOrders", *orders))
    return _fault("INTERNAL_ERROR", "Unknown request " + op)


def pay(pid):  # test-only control: the purchase is paid, its pass is the user's
    pu = PURCHASES.get(pid)
    if pu is None or pu["status"] != "PAYMENT_PENDING":
        return 404, {}, "no pending purchase " + str(pid)
    pu["status"] = "PAYED"
    now = time.time()
    unit = pu["product"]["passUnit"]
    PASSES["PASS%d" % (100 + len(PASSES))] = dict(user=pu["user"], product=pu["product"], unit=unit,
                                                  purchaseId=pid, assigned=now, start=now if pu["burn"] else None,
                                                  end=now + _seconds(unit) if pu["burn"] else None)
    return 200, {}, pu["success"]


def handle(req):
    if req.path == "/__pay" and req.method == "POST":
        return pay(dict(req.query, **req.form).get("purchaseId"))
    if req.path == BASE + "/payment":  # the payment page: paying is not possible here
        pu = PURCHASES.get(req.query.get("purchaseId"))
        if pu is None:
            return 404, {}, "no such purchase"
        if pu["status"] == "PAYMENT_PENDING":
            pu["status"] = "PAYMENT_NOT_COMPLETED"
        return 302, {"Location": pu["error"]}, ""
    if req.method != "POST":
        return 405, {}, "POST only"
    try:
        root = ET.fromstring(req.body)
        body = next(el for el in root if el.tag.endswith("}Body"))
        op = body[0].tag.rsplit("}", 1)[-1]
    except (ET.ParseError, StopIteration, IndexError):
        return _fault("INVALID_INPUT", "The request is not a SOAP message.")
    if not eamuser.wsse_ok(root):  # the billing service account is the user API's
        return _fault("AUTHENTICATION_FAILED", "WS-Security check failed")
    if req.path == BASE + "/productCatalog":
        return catalogue()
    services = {"/myProductManagement": product_management, "/myPurchases": purchases}
    service = services.get(req.path[len(BASE):] if req.path.startswith(BASE) else None)
    if service is None:
        return 404, {}, "not found"
    user = eamuser.SESSIONS.get(eamuser.text(root, "sessionId"))
    if user is None:
        return _fault("INVALID_INPUT.INVALID_SESSION", "The session is not valid.")
    return service(root, op, user)


HOSTS = {"billing.api.example": handle}
