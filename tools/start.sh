#!/usr/bin/env bash
# Starts the app under Robolectric (its host here): the launcher activity through FonApp, then the screen
# it opens; prints that screen's text and writes target/app-start.png. Optional: user:password to store
# first through CredentialsActivity, as another app would.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-standin.sh
mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false ${1:+-Dcredentials="$1"} | grep -A40 '^START' || true
