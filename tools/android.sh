#!/usr/bin/env bash
# Run by the pom after maven-dependency-plugin copied the AARs to target/aars (test-only ones to
# target/aars/test). Puts the classes of each AAR where kotlinc, javac and surefire see them, and
# compiles src/main/res with the AARs' res through Debian's aapt into target/generated-sources/r
# (an R.java for each package) and target/resources.ap_ (read by Robolectric).
set -euo pipefail
target=$1
main=$(cd "$target/.." && pwd)/src/main
cd "$target/aars"

# Classes only, keeping META-INF: Kotlin finds extension functions through its *.kotlin_module files.
unpack() {
    rm -rf "$2" && unzip -q "$1" -d "$2"
    mkdir -p "$3" && unzip -q -o "$2/classes.jar" -d "$3"
}

for aar in test/*.aar; do
    unpack "$aar" "${aar%.aar}" "$target/test-classes"
done

res=() packages=vn.renrirex.ekyc.core
for aar in *.aar; do
    dir=${aar%.aar}
    unpack "$aar" "$dir" "$target/classes"
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    [ -d "$dir/res" ] || continue
    # What Debian's aapt cannot read in newer res files, written the old way.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$dir/res")
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$main/AndroidManifest.xml" \
    -S "$main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" --extra-packages "$packages"
