#!/bin/bash
# Starts the console against the cluster of a platform home (conf/startUp.properties, conf/sks.jks).
# Usage: bin/tungsten.sh PLATFORM_HOME [--user NAME] [--password PASSWORD] [--cluster NAME] [--cluster-password PASSWORD]
# (built first with: mvn -q compile). Statements can be typed or piped in.
set -u
ROOT=$(cd "$(dirname "$0")/.." && pwd)
PLATFORM_HOME=$(cd "${1:-${TALDADEX_HOME:-.}}" && pwd)
[ $# -gt 0 ] && shift
CPFILE="$ROOT/target/classpath.txt"
if [ ! -s "$CPFILE" ]; then
  (cd "$ROOT" && mvn -q dependency:build-classpath -Dmdep.outputFile="$CPFILE") || exit 2
fi
exec java -Dcom.alrivo.platform.home="$PLATFORM_HOME" -Dlog4j2.configurationFile=log4j2-tungsten.xml -cp "$ROOT/target/classes:$(cat "$CPFILE")" com.alrivo.tungsten.Tungsten "$@"
