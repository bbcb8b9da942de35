#!/usr/bin/env bash
# Stops what start.sh started, by the PIDs in run/, and removes the throwaway database.
cd "$(dirname "$0")"
stop() { # name signal
  [ -f "run/$1.pid" ] || return 0
  local pid; pid=$(cat "run/$1.pid")
  kill -"$2" "$pid" 2>/dev/null
  for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
  kill -0 "$pid" 2>/dev/null && kill -KILL "$pid"
  rm -f "run/$1.pid"
}
stop server TERM
stop pg INT
if [ -f run/pgdata ]; then rm -rf "$(cat run/pgdata)"; rm -f run/pgdata; fi
exit 0
