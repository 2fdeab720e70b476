#!/bin/sh
# Starts the console stand-in (see README): MainActivity under Robolectric on a fresh copy of the device
# stand-in, driven by `method arg...` lines on standard input. Optional argument: another seed folder.
[ -z "$1" ] || set -- "$(cd "$1" && pwd)"
cd "$(dirname "$0")/.." || exit 1
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2 || exit 1
echo "device folder: /tmp/stub-device-$$" >&2
STUB_DEVICE=/tmp/stub-device-$$ PATH="$PWD/stubs/bin:$PATH" exec java -Drobolectric.usePreinstrumentedJars=false \
  -Drobolectric.createActivityContexts=true --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.nornerex.app.stubs.Console "$@"
