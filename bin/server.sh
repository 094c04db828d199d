#!/bin/bash
# Starts a server node on a platform home (conf/startUp.properties and conf/sks.jks).
# Usage: bin/server.sh PLATFORM_HOME      (built first with: mvn -q compile)
# The jars in PLATFORM_HOME/lib are on the server's class path; their adapter templates are stored.
# When the configured metadata repository is Derby on this machine and no Derby answers there, Derby's
# network server is started first and stopped after the server. Ctrl-C or a TERM signal stops both cleanly.
set -u
ROOT=$(cd "$(dirname "$0")/.." && pwd)
PLATFORM_HOME=$(cd "${1:-${TALDADEX_HOME:-.}}" && pwd)
CONF="$PLATFORM_HOME/conf/startUp.properties"
[ -f "$CONF" ] || { echo "No $CONF; make the platform home first (GenerateServerConfig and startUp.properties)"; exit 2; }

CPFILE="$ROOT/target/classpath.txt"
if [ ! -s "$CPFILE" ]; then
  (cd "$ROOT" && mvn -q dependency:build-classpath -Dmdep.outputFile="$CPFILE") || exit 2
fi
CP="$ROOT/target/classes:$(cat "$CPFILE")"

prop() { sed -n "s/^[[:space:]]*$1[[:space:]]*=[[:space:]]*//p" "$CONF" | tail -1 | tr -d '[:space:]'; }
DB=$(prop MetadataDb); DB=${DB:-derby}
LOCATION=$(prop MetaDataRepositoryLocation)
DBNAME=$(prop MetaDataRepositoryDBname); DBNAME=${DBNAME:-wactionrepos}
DBUSER=$(prop MetaDataRepositoryUname); DBUSER=${DBUSER:-waction}
HOST=${LOCATION%%:*}; PORT=${LOCATION##*:}
[ "$PORT" = "$LOCATION" ] && PORT=1527

DERBY_PID=
is_local() {
  [ "$1" = "127.0.0.1" ] || [ "$1" = "localhost" ] || hostname -I 2>/dev/null | tr ' ' '\n' | grep -qxF "$1"
}
if [ "$(echo "$DB" | tr 'A-Z' 'a-z')" = "derby" ] && [ -n "$HOST" ] && is_local "$HOST" \
  && ! java -cp "$CP" org.apache.derby.drda.NetworkServerControl ping -h "$HOST" -p "$PORT" > /dev/null 2>&1; then
  [ "$HOST" = "localhost" ] && HOST=127.0.0.1
  echo "Starting Derby's network server on $HOST:$PORT (databases in $PLATFORM_HOME/derby)"
  mkdir -p "$PLATFORM_HOME/derby"
  java -Dderby.system.home="$PLATFORM_HOME/derby" -cp "$CP" org.apache.derby.drda.NetworkServerControl start -h "$HOST" -p "$PORT" -noSecurityManager \
    > "$PLATFORM_HOME/derby/derby.out" 2>&1 &
  DERBY_PID=$!
  UP=
  for i in $(seq 1 50); do
    java -cp "$CP" org.apache.derby.drda.NetworkServerControl ping -h "$HOST" -p "$PORT" > /dev/null 2>&1 && { UP=1; break; }
    sleep 0.2
  done
  [ -n "$UP" ] || { echo "Derby did not start; see $PLATFORM_HOME/derby/derby.out"; kill "$DERBY_PID" 2>/dev/null; exit 1; }
  echo "connect 'jdbc:derby://$HOST:$PORT/${DBNAME%%;*};create=true;user=$DBUSER';" \
    | java -cp "$CP" org.apache.derby.tools.ij > /dev/null
  echo "Derby is up; database ${DBNAME%%;*} ready"
fi

stop_derby() {
  if [ -n "$DERBY_PID" ]; then
    java -cp "$CP" org.apache.derby.drda.NetworkServerControl shutdown -h "$HOST" -p "$PORT" > /dev/null 2>&1
    wait "$DERBY_PID" 2>/dev/null
    echo "Derby stopped"
  fi
}

java --add-opens java.base/java.lang=ALL-UNNAMED -Djava.system.class.loader=com.alrivo.classloading.TaldadexClassLoader -Dcom.alrivo.platform.home="$PLATFORM_HOME" -Dlog4j2.configurationFile=log4j2-server.xml -cp "$CP:$PLATFORM_HOME/lib/*" com.alrivo.runtime.Server &
SERVER_PID=$!
trap 'kill -TERM $SERVER_PID 2>/dev/null' INT TERM
wait $SERVER_PID
wait $SERVER_PID 2>/dev/null
STATUS=$?
stop_derby
exit $STATUS
