#!/usr/bin/env bash
# Starts the stand-in plug-in market (stubs/Market.java) on a folder of plug-in jars, then a PowerNukkit
# server in SERVER_DIR with target/BPM.jar in its plugins/, BPM pointed at that market; the console stays here.
# Usage: bash start.sh MARKET_DIR [SERVER_DIR] [PORT]    (after mvn -B verify, or mvn -B package -DskipTests)
set -eu
root=$(cd "$(dirname "$0")" && pwd)
cp=$(cat "$root/target/classpath.txt")
server=${2:-server} port=${3:-8686}
java -cp "$cp" "$root/stubs/Market.java" "$1" "$port" &
market=$!
trap 'kill $market' EXIT
mkdir -p "$server/plugins/bStats"
cp "$root/target/BPM.jar" "$server/plugins/"
# no language prompt at the first start, no usage reports (bStats) sent out
[ -f "$server/nukkit.yml" ] || printf 'settings:\n  language: eng\n' > "$server/nukkit.yml"
[ -f "$server/plugins/bStats/config.yml" ] || echo 'enabled: false' > "$server/plugins/bStats/config.yml"
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do kill -0 $market; sleep 0.2; done
cd "$server"
java -Dfile.encoding=UTF-8 -DdisableSentry=true --add-opens java.base/java.lang=ALL-UNNAMED \
    -Dbpm.server="http://127.0.0.1:$port/" -cp "$cp" cn.nukkit.Nukkit
