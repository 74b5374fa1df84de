"""Stand-in for the places service of the map's place search (com.torsarix.wifi.map.PlacesManager):
GET /place/autocomplete/json?input=<text> answers {"predictions": [{"description", "reference"}]} with the
places of places.csv whose name has a word starting with the text (case-insensitive);
GET /place/details/json?reference=<ref> answers {"result": {"name", "geometry": {"location": {"lat", "lng"}}}},
or 404 {"status": "NOT_FOUND"} for an unknown reference."""
import csv, json, os, re

HERE = os.path.dirname(os.path.abspath(__file__))
JSON = {"Content-Type": "application/json; charset=utf-8"}
with open(os.path.join(HERE, "places.csv"), newline="", encoding="utf-8") as f:
    PLACES = list(csv.DictReader(f))


def places(req):
    if req.path == "/place/autocomplete/json":
        text = req.query.get("input", "").strip().lower()
        found = [p for p in PLACES if text and any(w.startswith(text) for w in re.findall(r"\w+", p["description"].lower()))]
        return 200, JSON, json.dumps({"status": "OK" if found else "ZERO_RESULTS", "predictions": [
            {"description": p["description"], "reference": p["reference"]} for p in found]})
    if req.path == "/place/details/json":
        for p in PLACES:
            if p["reference"] == req.query.get("reference"):
                return 200, JSON, json.dumps({"status": "OK", "result": {"name": p["description"], "geometry": {
                    "location": {"lat": float(p["lat"]), "lng": float(p["lng"])}}}})
    return 404, JSON, json.dumps({"status": "NOT_FOUND"})


HOSTS = {"places.hotspots.example": places}
