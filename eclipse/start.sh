#!/bin/sh
# Usage: eclipse/start.sh WORKSPACE
# Builds the plug-in and starts a real Eclipse 4.30 IDE workbench with it installed, on the
# workspace folder given. The host bundles in bundles.txt come from Maven Central, each without
# its transitive dependencies, into target/eclipse-host (fetched once). DISPLAY must be set.
set -e
[ $# -eq 1 ] || { echo "Usage: $0 WORKSPACE" >&2; exit 2; }
ROOT=$(cd "$(dirname "$0")/.." && pwd)
WS=$(mkdir -p "$1" && cd "$1" && pwd)
HOST="$ROOT/target/eclipse-host"
case $(uname -m) in aarch64|arm64) ARCH=aarch64 ;; *) ARCH=x86_64 ;; esac

(cd "$ROOT" && mvn -B -q package -DskipTests)

if [ ! -f "$HOST/fetched" ]; then
  rm -rf "$HOST"; mkdir -p "$HOST/plugins"
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>eclipse-host</artifactId><version>1</version><dependencies>'
    sed -e "s/\${arch}/$ARCH/" -e 's#^\([^:]*\):\([^:]*\):\(.*\)$#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>#' "$ROOT/eclipse/bundles.txt"
    echo '</dependencies></project>'
  } > "$HOST/pom.xml"
  mvn -B -q -f "$HOST/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -DoutputDirectory="$HOST/plugins"
  sh "$ROOT/eclipse/wrap-batik.sh" "$HOST/plugins"
  touch "$HOST/fetched"
fi
cp "$ROOT"/target/bpmn.winvmj.ui-*.jar "$HOST/plugins/"

# Every jar but the framework is installed; the core services start early, the rest lazily.
B=""
for j in "$HOST"/plugins/*.jar; do
  case $(basename "$j") in
    org.eclipse.osgi-[0-9]*) continue ;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) s="@2:start" ;;
    org.eclipse.core.runtime-*) s="@4:start" ;;
    *) s="" ;;
  esac
  B="$B${B:+,}reference:file:$j$s"
done
mkdir -p "$HOST/config"
cat > "$HOST/config/config.ini" <<EOC
osgi.bundles=$B
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.configuration.cascaded=false
EOC

exec java -Xmx1g -Dosgi.requiredJavaVersion=17 -jar "$HOST"/plugins/org.eclipse.osgi-*.jar \
  -configuration "$HOST/config" -data "$WS" -clean -consoleLog -nosplash
