#!/usr/bin/env bash
# Starts the stand-ins for the outside programs in the background, leaving running ones alone:
# Azurite's queue service (Azure Storage queues, 127.0.0.1:10001), TallyServer.java (the accounting
# host's XML server, 9000) and DmsServer.java (DMS portal 3000 + token server 8080).
# Waits until each answers. Logs go to target/stubs/*.log.
set -u
cd "$(dirname "$0")/.."
mkdir -p target/stubs
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { # name port...
  local name=$1; shift
  for _ in $(seq 1 120); do
    local ok=1
    for p in "$@"; do up "$p" || ok=0; done
    [ $ok = 1 ] && { echo "$name is up"; return 0; }
    sleep 0.5
  done
  echo "$name did not come up on port(s) $* (see target/stubs/$name.log)" >&2
  exit 1
}

if ! up 10001; then
  command -v azurite-queue >/dev/null 2>&1 || npm install -g azurite@3.37.0 >target/stubs/npm.log 2>&1
  nohup azurite-queue --queueHost 127.0.0.1 --queuePort 10001 --skipApiVersionCheck \
    --location "$(mktemp -d)" --silent >target/stubs/azurite.log 2>&1 &
fi
wait_for azurite 10001

if ! up 9000; then
  nohup java stubs/TallyServer.java >target/stubs/tally.log 2>&1 &
fi
wait_for tally 9000

if ! up 3000 || ! up 8080; then
  [ -s target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt
  nohup java -cp "$(cat target/cp.txt)" stubs/DmsServer.java >target/stubs/dms.log 2>&1 &
fi
wait_for dms 3000 8080
