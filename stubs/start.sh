#!/usr/bin/env bash
# Starts a part's app under Robolectric, as the Android system would (standin.Start), with the
# module's test class path; the build must have run first (see README.md).
#   stubs/start.sh MODULE [ACTIVITY] [--extra KEY=VALUE]... [--health FILE]  < commands
root=$(cd "$(dirname "$0")/.." && pwd)
module=$root/$1
shift
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "$module/target/test-classes:$module/target/classes:$(cat "$module/target/test-classpath.txt")" standin.Start "$@"
