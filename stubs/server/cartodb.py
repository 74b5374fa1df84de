"""Stand-in for the hotspot SQL API that CartoDBMapManager queries through com.dorvirio.impl.CartoDBClient:
GET http://{user}.cartodb.com/api/v{n}/sql/?q=<SQL>. Each query runs as it is in a
local PostgreSQL with PostGIS (database hotspot_map, made by cartodb-db.sh, which start-standin.sh runs, from
pois.csv; its role may only read) and the rows come back as {"rows": [...], "time": s, "total_rows": n}.
A failing query gives 400 {"error": [message]}. Serves the app's default SQL API user."""
import json, os, re, subprocess, time

ENV = dict(os.environ, PGPASSWORD="hotspot_map",
           PGOPTIONS="-c default_transaction_read_only=on -c statement_timeout=5000")
JSON = {"Content-Type": "application/json; charset=utf-8"}


def sql_api(req):
    if not re.fullmatch(r"/api/v\d+/sql/?", req.path):
        return 404, JSON, json.dumps({"error": ["not found"]})
    query = req.query.get("q", "").strip().rstrip(";")
    start = time.time()
    run = subprocess.run(["psql", "-X", "-q", "-A", "-t", "-v", "ON_ERROR_STOP=1", "-h", "127.0.0.1",
                          "-U", "hotspot_map", "-d", "hotspot_map",
                          "-c", "SELECT coalesce(json_agg(t), '[]') FROM (%s) t" % query],
                         capture_output=True, text=True, env=ENV)
    if run.returncode:
        return 400, JSON, json.dumps({"error": [run.stderr.strip()]})
    rows = json.loads(run.stdout)
    return 200, JSON, json.dumps({"rows": rows, "time": round(time.time() - start, 3), "total_rows": len(rows)})


HOSTS = {"example_default_user.cartodb.com": sql_api}
