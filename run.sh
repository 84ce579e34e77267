#!/bin/sh
# Stands in for the eclipse launcher: starts Equinox with p2 and both bundles from the runtime that
# the build assembles in target/runtime, and passes every argument on, for example
#   ./run.sh -application <id> -consoleLog <arguments of the application>
runtime="$(cd "$(dirname "$0")" && pwd)/target/runtime"
[ -f "$runtime/org.eclipse.osgi.jar" ] || { echo "No runtime in $runtime: build it with mvn -B verify first." >&2; exit 1; }
bundles=
for jar in "$runtime"/plugins/*.jar; do
	case "${jar##*/}" in
	org.apache.felix.scr-*) jar="$jar@1:start" ;;
	org.eclipse.equinox.common-*) jar="$jar@2:start" ;;
	org.eclipse.core.runtime-*) jar="$jar@start" ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$jar"
done
mkdir -p "$runtime/configuration"
cat > "$runtime/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.ignoreApp=false
osgi.noShutdown=false
osgi.clean=true
INI
exec java -Dosgi.framework="file:$runtime/org.eclipse.osgi.jar" -jar "$runtime/org.eclipse.equinox.launcher.jar" \
	-configuration "file:$runtime/configuration/" "$@"
