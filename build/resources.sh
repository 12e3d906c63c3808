#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the class path, res/ to aapt),
# then compiles the app's resources with Debian's aapt and writes R for the app and each library.
set -euo pipefail
target=$1; framework=$2
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=(-S src/main/res); packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  [[ -d $dir ]] || unzip -qo "$aar" -d "$dir"
  classes=$target/classes
  [[ $(basename "$aar") == monitor-* || $(basename "$aar") == espresso-* ]] && classes=$target/test-classes
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [[ -d src/main/assets ]] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$framework" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" "${assets[@]}"
