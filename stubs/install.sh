#!/usr/bin/env bash
# Lays out a stand-in LangLa Online install at DIR from the built launcher (run `mvn package` first).
# Each file gets the name that the Windows launcher resolves, backslashes and all.
set -euo pipefail
dir=$1
stubs=$(cd "$(dirname "$0")" && pwd)
target=$stubs/../target
mkdir -p "$dir/launcher" "$dir/game" "$target/stub-classes"
cp "$target/langla-launcher.jar" "$dir/launcher/"
javac -d "$target/stub-classes" "$stubs/com/beatdz/langlalau/DesktopLauncher.java"
jar cf "$dir/"'game\core\client-core.jar' -C "$target/stub-classes" .
cp "$target/gdx.jar" "$dir/"'game\lib\gdx.jar'
# Stand-in for the bundled Windows runtime: hands all its arguments on to this machine's java.
printf '#!/bin/sh\n# Stand-in for the bundled Windows java.exe: runs the java on PATH.\nexec java "$@"\n' \
    > "$dir/"'runtime\bin\java.exe'
chmod +x "$dir/"'runtime\bin\java.exe'
