#!/usr/bin/env bash
# Builds the app and runs every test under Robolectric, with the stand-in servers of stubs/ running.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-standin.sh
mvn -B -ntp test "$@"
