#!/usr/bin/env bash
# Starts the app on the device stand-in (stubs/device/.../Device.kt): MainActivity under Robolectric,
# commands read from stdin. Extra arguments go to the JVM, e.g. -Dbasilissa.db.json=my-db.json.
set -e
cd "$(dirname "$0")/../.."
cls=target/test-classes/com/zalvilix/basilissa/device/Device.class
if [ ! -f "$cls" ] || [ ! -f target/test-classpath.txt ] || [ -n "$(find pom.xml src stubs -newer "$cls" -print -quit)" ]; then
    mvn -q -B -DskipTests process-test-classes </dev/null >&2
fi
exec java -Drobolectric.usePreinstrumentedJars=false -Dbasilissa.db.json=stubs/sample-db.json "$@" \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
    org.junit.runner.JUnitCore com.zalvilix.basilissa.device.Device
