#!/usr/bin/env bash
# Starts the Parse stand-in: a fresh PostgreSQL cluster on 127.0.0.1:5433, parse-server on
# 127.0.0.1:1337 (/parse, /country), then seeds it. Exits 0 at once if the server is already up.
set -euo pipefail
cd "$(dirname "$0")"
health=http://127.0.0.1:1337/parse/health
curl -sf "$health" >/dev/null && { echo "parse stand-in already up"; exit 0; }
./stop.sh
[ -d node_modules ] || npm ci --no-audit --no-fund
mkdir -p run && rm -rf files
pg=/usr/lib/postgresql/15/bin
db=$(mktemp -d /tmp/parse-pg.XXXXXX) && chown postgres "$db" && echo "$db" > run/pgdata
as_pg() { (cd "$db" && runuser -u postgres -- "$@"); }
as_pg "$pg/initdb" -D "$db/data" --auth=trust -U postgres >run/pg.log
as_pg "$pg/pg_ctl" -D "$db/data" -l "$db/log" -w -o "-p 5433 -k $db -c listen_addresses=127.0.0.1" start >>run/pg.log
head -1 "$db/data/postmaster.pid" > run/pg.pid
"$pg/createdb" -h 127.0.0.1 -p 5433 -U postgres -O postgres parse
PARSE_SERVER_LOGS_FOLDER=null setsid node index.js >run/server.log 2>&1 </dev/null &
echo $! > run/server.pid
for _ in $(seq 60); do curl -sf "$health" >/dev/null && break; sleep 0.5; done
curl -sf "$health" >/dev/null || { echo "parse-server is not up, see run/server.log" >&2; exit 1; }
node seed.js
