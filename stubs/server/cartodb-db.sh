#!/usr/bin/env bash
# Prepares the database behind the hotspot SQL API stand-in (cartodb.py), idempotently: starts the
# machine's PostgreSQL cluster if it is down, makes the login role and database hotspot_map with PostGIS,
# and loads the table pois from pois.csv; the role may only read it. Needs root (runs psql as postgres).
set -euo pipefail
cd "$(dirname "$0")"
read -r ver cluster _ status _ < <(pg_lsclusters -h | head -1)
[ "$status" = online ] || pg_ctlcluster "$ver" "$cluster" start
pg() { runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 "$@"; }
[ -n "$(pg -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'hotspot_map'")" ] ||
  pg -c "CREATE ROLE hotspot_map LOGIN PASSWORD 'hotspot_map'"
[ -n "$(pg -tAc "SELECT 1 FROM pg_database WHERE datname = 'hotspot_map'")" ] ||
  pg -c "CREATE DATABASE hotspot_map"
# the table is loaded again only when pois.csv has changed (its checksum is the table's comment)
sum=$(md5sum < pois.csv | cut -c1-32)
[ "$(pg -d hotspot_map -tAc "SELECT obj_description(to_regclass('pois'), 'pg_class')")" = "$sum" ] && exit 0
pg -d hotspot_map -1 -c "SET client_min_messages = warning" \
  -c "CREATE EXTENSION IF NOT EXISTS postgis" \
  -c "DROP TABLE IF EXISTS pois" \
  -c "CREATE TABLE pois (cartodb_id serial PRIMARY KEY, external_id text, lat float8, lon float8,
      network_id text, category_name text, status boolean, hotspots integer, metadata json,
      the_geom geometry(Point, 4326), created_at timestamptz DEFAULT now(), updated_at timestamptz DEFAULT now())" \
  -c "COPY pois (external_id, lat, lon, network_id, category_name, status, hotspots) FROM STDIN WITH (FORMAT csv, HEADER true)" \
  -c "UPDATE pois SET the_geom = ST_SetSRID(ST_MakePoint(lon, lat), 4326)" \
  -c "ALTER TABLE pois DROP COLUMN lat, DROP COLUMN lon" \
  -c "GRANT SELECT ON pois TO hotspot_map" -c "COMMENT ON TABLE pois IS '$sum'" < pois.csv
