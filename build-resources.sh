#!/usr/bin/env bash
# Run by Maven before compiling: opens each AAR that Maven copied to target/aar, puts its
# classes.jar on the class path (target/classes; the plug-in jar leaves them out), and compiles
# src/main/res with the support libraries' res into R classes and the resource apk that
# Robolectric reads. androidx res clashes with the support libraries' and is left out.
set -euo pipefail
cd "$(dirname "$0")/target"
res=()
packages=com.lannora.unityPlugins
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    if [[ -d $dir/res && $dir != aar/androidx.* ]]; then
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
rm -rf classes/META-INF
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J generated-sources/r -F resources.ap_
