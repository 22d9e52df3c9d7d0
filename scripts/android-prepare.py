#!/usr/bin/env python3
"""Make AAR dependencies usable by a plain Maven build and by Robolectric.

Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin's
copy-dependencies has put every AAR in target/aar/<scope>/ (Maven itself puts
no AAR on a class path, and plexus-archiver cannot unpack type aar).

  1. unpacks each AAR into target/aar/<scope>/<name>/ (classes.jar, libs/,
     res/, R.txt, AndroidManifest.xml, assets/)
  2. extracts the classes of classes.jar and libs/*.jar into target/classes
     (compile and runtime scope) or target/test-classes (test scope), merging
     META-INF/services files
  3. runs Debian's aapt (v1) on src/main/res plus every AAR's res/, linked against
     Debian's framework-res.apk: R.java for each AAR package (an AAR's classes.jar
     has no R classes; the app keeps its own R.java) in target/generated-sources/r, and the binary
     resources + compiled manifest in target/resources.ap_. The manifest it
     compiles is src/main/AndroidManifest.xml plus the AARs' <activity> elements
     (target/robolectric/AndroidManifest.xml)
  4. writes target/test-classes/com/android/tools/test_config.properties,
     the file Robolectric reads in a Gradle build with
     unitTests.includeAndroidResources = true (android_merged_manifest,
     android_resource_apk, android_custom_package)

Needs: apt-get install aapt android-framework-res
Usage: android-prepare.py BASEDIR
"""
import glob
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
T = os.path.join(BASE, "target")
AAR = os.path.join(T, "aar")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
RES = os.path.join(BASE, "src", "main", "res")
# The platform resources to link against (aapt -I): Debian's framework-res.apk (API 29;
# apt-get install android-framework-res). aapt v1 cannot read android-all 15's resources.
PLATFORM = os.environ.get("ANDROID_PLATFORM_RES") or "/usr/share/android-framework-res/framework-res.apk"
AAPT = os.environ.get("AAPT", "aapt")
OUT = {"compile": os.path.join(T, "classes"), "runtime": os.path.join(T, "classes"),
       "test": os.path.join(T, "test-classes")}
KEEP = re.compile(r"^(classes\.jar|libs/[^/]+\.jar|res/.*|R\.txt|AndroidManifest\.xml|assets/.*)$")


def package_of(manifest):
    m = re.search(r'\bpackage="([^"]+)"', open(manifest, encoding="utf-8").read())
    return m.group(1) if m else None


def aapt1_compatible(path):
    """AARs are built for aapt2; rewrite the bits of values XML that aapt v1 rejects."""
    text = open(path, encoding="utf-8").read()
    new = re.sub(r"<id\s+name=", '<item type="id" name=', text)  # <id name="x"/> is aapt2-only
    # android:lStar (API 31) is not in Debian's framework-res.apk (API 29), the -I below
    new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


def unpack_aars():
    aars = sorted(glob.glob(os.path.join(AAR, "*", "*.aar")))
    stamp = os.path.join(AAR, ".stamp")
    digest = hashlib.sha1("\n".join(f"{a}:{os.path.getsize(a)}:{os.path.getmtime(a)}" for a in aars).encode()).hexdigest()
    if os.path.exists(stamp) and open(stamp).read() == digest and all(os.path.isdir(d) for d in OUT.values()):
        return aars, False
    services = {}
    for out in set(OUT.values()):
        os.makedirs(out, exist_ok=True)
    for aar in aars:
        scope = os.path.basename(os.path.dirname(aar))
        dest = aar[:-4]
        shutil.rmtree(dest, ignore_errors=True)
        os.makedirs(dest)
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if KEEP.match(n) and not n.endswith("/"):
                    z.extract(n, dest)
                    if re.match(r"res/values[^/]*/[^/]+\.xml$", n):
                        aapt1_compatible(os.path.join(dest, n))
        if scope not in OUT:  # provided/system AARs: resources only
            continue
        jars = [os.path.join(dest, "classes.jar")] + sorted(glob.glob(os.path.join(dest, "libs", "*.jar")))
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for info in z.infolist():
                    n = info.filename
                    if n.endswith("/") or n == "META-INF/MANIFEST.MF":
                        continue
                    if n.startswith("META-INF/services/"):
                        services.setdefault((OUT[scope], n), []).append(z.read(n).decode("utf-8"))
                        continue
                    z.extract(info, OUT[scope])
    for (out, n), parts in services.items():
        path = os.path.join(out, n)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w", encoding="utf-8") as f:
            f.write("\n".join(p.strip("\n") for p in parts) + "\n")
    with open(stamp, "w") as f:
        f.write(digest)
    return aars, True


def merged_manifest(aars):
    """The manifest Robolectric gets: the app's, plus the <activity> elements that the
    AARs declare (ui-test-manifest declares androidx.activity.ComponentActivity, which
    createComposeRule() launches). The Android Gradle plugin would merge all of each
    AAR's manifest; providers, receivers and services are left out here."""
    text = open(MANIFEST, encoding="utf-8").read()
    have = set(re.findall(r'<activity[^>]*android:name="([^"]+)"', text))
    app_pkg = package_of(MANIFEST)
    have = {app_pkg + n if n.startswith(".") else n for n in have}
    extra = []
    for aar in aars:
        man = os.path.join(aar[:-4], "AndroidManifest.xml")
        if not os.path.exists(man):
            continue
        lib = open(man, encoding="utf-8").read()
        pkg = package_of(man)
        for m in re.finditer(r"<activity\b[^>]*>", lib):
            act = m.group(0)
            if not act.endswith("/>"):
                act = lib[m.start():lib.index("</activity>", m.end()) + len("</activity>")]
            name = re.search(r'android:name="([^"]+)"', act).group(1)
            full = pkg + name if name.startswith(".") else name
            if full in have:
                continue
            have.add(full)
            extra.append(act.replace(f'android:name="{name}"', f'android:name="{full}"'))
    if extra:
        text = text.replace("</application>", "\n".join(extra) + "\n    </application>", 1)
    out = os.path.join(T, "robolectric", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as f:
        f.write(text)
    return out


def run_aapt(aars):
    if not shutil.which(AAPT):
        sys.exit("aapt not found: apt-get install aapt")
    if not os.path.exists(PLATFORM):
        sys.exit(f"{PLATFORM} not found")
    app_pkg = package_of(MANIFEST)
    res_args, pkgs = ["-S", RES], set()
    for aar in aars:
        d = aar[:-4]
        man = os.path.join(d, "AndroidManifest.xml")
        if not os.path.exists(man):
            continue
        pkg = package_of(man)
        res = os.path.join(d, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_args += ["-S", res]
        # a library whose R.txt is not empty refers to its own R class: generate one
        r_txt = os.path.join(d, "R.txt")
        if pkg and pkg != app_pkg and os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            pkgs.add(pkg)
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    # Robolectric takes the app's components from the compiled manifest in resources.ap_
    manifest = merged_manifest(aars)
    cmd = [AAPT, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "--non-constant-id",
           "-M", manifest, "-I", PLATFORM, *res_args, "-J", gen, "-F", os.path.join(T, "resources.ap_")]
    if pkgs:
        cmd += ["--extra-packages", ":".join(sorted(pkgs))]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(f"aapt failed ({r.returncode})")
    # the app keeps its own hand-written R.java (res/values/public.xml pins aapt's ids to it)
    rel = os.path.join(*app_pkg.split("."), "R.java")
    if os.path.exists(os.path.join(BASE, "src", "main", "java", rel)):
        os.remove(os.path.join(gen, rel))
    props_dir = os.path.join(OUT["test"], "com", "android", "tools")
    os.makedirs(props_dir, exist_ok=True)
    with open(os.path.join(props_dir, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\n"
                f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n"
                f"android_custom_package={app_pkg}\n")
    return len(res_args) // 2, len(pkgs)


def main():
    os.makedirs(os.path.join(T, "tmp"), exist_ok=True)  # java.io.tmpdir of the test JVM (see pom)
    aars, unpacked = unpack_aars()
    ndirs, npkgs = run_aapt(aars)
    print(f"android-prepare: {len(aars)} AARs{' unpacked' if unpacked else ' (unchanged)'}, "
          f"aapt: {ndirs} res dirs, R classes for the app and {npkgs} library packages")


if __name__ == "__main__":
    main()
