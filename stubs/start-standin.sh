#!/usr/bin/env bash
# Starts the stand-in servers (stubs/server/standin.py) in the background, after stopping the one this
# checkout started before, and waits until they listen. Tests and the app's start read target/standin/{hosts,truststore.p12}.
cd "$(dirname "$0")/.."
mkdir -p target/standin
if [ -f target/standin/ready ] && kill -0 "$(cat target/standin/ready)" 2>/dev/null; then
  kill "$(cat target/standin/ready)"; sleep 1
fi
rm -f target/standin/ready
# the hotspot SQL API stand-in's database (PostgreSQL with PostGIS)
bash stubs/server/cartodb-db.sh || exit 1
nohup python3 stubs/server/standin.py --address "${STANDIN_ADDR:-127.0.0.1}" > target/standin/standin.log 2>&1 &
for _ in $(seq 1 50); do
  [ -f target/standin/ready ] && exit 0
  sleep 0.2
done
echo "stand-in did not start:" >&2; cat target/standin/standin.log >&2; exit 1
