#!/usr/bin/env bash
# Starts the board: serves what `mvn package` left in target/web on 127.0.0.1:8765 with
# python3's http.server and runs the applet's JNLP in IcedTea-Web's javaws, its host.
cd "$(dirname "$0")/target/web" || exit 1
python3 -m http.server 8765 --bind 127.0.0.1 >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null; do sleep 0.2; done
javaws -Xnofork http://localhost:8765/eChineseChessboard.jnlp
