#!/bin/bash
# Starts the app under Robolectric (its host here) from a launcher activity of the manifest and
# prints each screen it reaches. Usage: ./start.sh [activity class]
set -e
cd "$(dirname "$0")"
build=$(mvn -q -B -DskipTests test-compile) || { echo "$build"; exit 1; }
CP="target/test-classes:target/classes:$(cat target/test-classpath.txt)"
CP="$CP:target/aar/monitor/classes.jar:target/aar/espresso-idling-resource/classes.jar"
# Robolectric reports every broadcast on stderr ("Intent = ...; Matching wrappers: ..."): leave that out
exec java -Drobolectric.usePreinstrumentedJars=false -cp "$CP" com.alnoto.nemo.start.Start "$@" \
  2> >(grep -v 'Matching wrappers' >&2)
