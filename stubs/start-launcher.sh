#!/usr/bin/env bash
# Starts the launcher against the stand-in for the vendor's servers (se.pelrabex.stubs.VendorServers)
# on this machine: builds when needed, starts the stand-in on port 443 when the port is free, then
# starts se.pelrabex.launcher.Main with the given arguments, in the caller's folder.
# The stand-in serves $VENDOR_DATA (default: stubs/data) and logs to stubs/vendor-servers.log.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
top="$(dirname "$here")"
jar="$top/target/launcher-1.0.0.jar"
if [ ! -f "$jar" ] || [ -n "$(find "$top/pom.xml" "$top/src/main" "$top/stubs/src" -newer "$jar" -print -quit)" ]; then
    (cd "$top" && mvn -B -q package -DskipTests)
fi
tls=(-Djdk.net.hosts.file="$here/hosts" -Djavax.net.ssl.trustStore="$here/vendor.p12" -Djavax.net.ssl.trustStorePassword=changeit)
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    data="${VENDOR_DATA:-$here/data}"
    mkdir -p "$data/runtimes" "$data/releases"
    java "${tls[@]}" -Djavax.net.ssl.keyStore="$here/vendor.p12" -Djavax.net.ssl.keyStorePassword=changeit \
        -cp "$jar:$top/target/lib/*" se.pelrabex.stubs.VendorServers "$data" >> "$here/vendor-servers.log" 2>&1 &
    for _ in $(seq 50); do
        (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
        sleep 0.2
    done
fi
# LAUNCHER_OPTS takes further JVM options, e.g. -Dse.pelrabex.idpHost=https://idp.labs.vendor.example
exec java "${tls[@]}" ${LAUNCHER_OPTS:-} -jar "$jar" "$@"
