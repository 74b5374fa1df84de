"""Stand-in for the older hotspot map service that InternetFetcher (DefaultMapManager) reads, host
maps.hotspots.example: GET /ajax/getNodes?swLat=&swLng=&neLat=&neLng=&... gives the active hotspots of that box
except those of category noFon, /ajax/getNoFonNodes?...&network=<tid> the active noFon ones of that network, as
{"add": [{"id", "lat", "lon", "tid", "bid"}, ...]}. Same data as the SQL API stand-in (pois.csv, cartodb.py);
tid/bid are the codes HotspotFactory gives the network and the category.
"""
import csv, json, os

HERE = os.path.dirname(os.path.abspath(__file__))
TID = {"Fon:TO": 4, "FonKPN:NL": 18}
BID = {"residential_AP": 1001, "hotel": 601, "office": 402, "park": 1101, "train_station": 103, "noFon": 1002}
JSON = {"Content-Type": "application/json; charset=utf-8"}


def nodes(req):
    if req.path not in ("/ajax/getNodes", "/ajax/getNoFonNodes"):
        return 404, JSON, json.dumps({"error": "not found"})
    try:
        sw_lat, sw_lng, ne_lat, ne_lng = (float(req.query[k]) for k in ("swLat", "swLng", "neLat", "neLng"))
        network = int(req.query.get("network", 0))
    except (KeyError, ValueError):
        return 400, JSON, json.dumps({"error": "swLat, swLng, neLat and neLng are required numbers"})
    no_fon = req.path == "/ajax/getNoFonNodes"
    add = []
    with open(os.path.join(HERE, "pois.csv")) as f:
        for row in csv.DictReader(f):
            lat, lon, tid = float(row["lat"]), float(row["lon"]), TID.get(row["network_id"], 0)
            if (row["status"] == "true" and (row["category_name"] == "noFon") == no_fon
                    and (not no_fon or tid == network)
                    and sw_lat <= lat <= ne_lat and sw_lng <= lon <= ne_lng):
                add.append({"id": row["external_id"], "lat": row["lat"], "lon": row["lon"], "tid": str(tid),
                            "bid": str(BID.get(row["category_name"], 0))})
    return 200, JSON, json.dumps({"add": add})


HOSTS = {"maps.hotspots.example": nodes}
