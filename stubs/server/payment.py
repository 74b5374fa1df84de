"""Stand-in for the app-store receipt check (FonApp.PAYMENT_URL, GooglePlayPurchasesManager.isReceiptLegit).
The receipt check is not rebuilt: GET .../GooglePlay?operation=processPayment&purchaseId=&purchaseData=&inAppSignature=
answers {"result":"OK"} only for a receipt that a test's own control request registered first
(POST /__receipt with the same three fields as form or query); every other receipt is {"result":"NOT_VALID"}.
"""
import json

PATH = "/Payment/payment/PaymentProcessController/GooglePlay"
FIELDS = ("purchaseId", "purchaseData", "inAppSignature")
LEGIT = set()


def reset():
    LEGIT.clear()


def handle(req):
    args = dict(req.query, **req.form)
    receipt = tuple(args.get(f) for f in FIELDS)
    if req.path == "/__receipt" and req.method == "POST":  # test-only control: this receipt is legit
        LEGIT.add(receipt)
        return 200, {}, "registered"
    if req.path != PATH or args.get("operation") != "processPayment":
        return 404, {}, "not found"
    if None in receipt:
        return 400, {"Content-Type": "application/json"}, json.dumps({"result": "MISSING_FIELDS"})
    result = "OK" if receipt in LEGIT else "NOT_VALID"
    return 200, {"Content-Type": "application/json"}, json.dumps({"result": result})


HOSTS = {"payment.example": handle}
