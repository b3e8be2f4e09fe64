#!/bin/bash
# Copies the androidx libraries that Maven Central serves only as .aar and takes out their
# classes.jar, so that the pom can list them as system-scoped jars (see README).
set -e
cd "$(dirname "$0")/.."
mkdir -p target/aar
for a in androidx.test:monitor:1.8.0 androidx.core:core:1.13.1 androidx.localbroadcastmanager:localbroadcastmanager:1.1.0; do
  name=$(echo "$a" | cut -d: -f2)
  if [ ! -f "target/aar/$name.jar" ]; then
    mvn -q dependency:copy -Dartifact="$a:aar" -DoutputDirectory=target/aar -Dmdep.stripVersion=true
    unzip -p "target/aar/$name.aar" classes.jar > "target/aar/$name.jar"
  fi
done
