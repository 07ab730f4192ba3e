#!/usr/bin/env python3
"""Builds the app's resources with aapt2, every id pinned to the value in R.java.

Usage: resources.py <project dir> <output dir> <framework-res.apk>
Makes <output>/resources.apk (read by Robolectric through test_config.properties), after:
  - the stable-ids file, from src/main/java/net/sourceforge/lormerix/R.java;
  - res/raw/*.zip, the seven archives that Exiftool.install unpacks (the exiftool stand-in
    script from stubs/exiftool and the empty perl runtime folders);
  - a check that every id aapt2 gives equals R.java's and that no resource lies outside R.java.
"""
import os
import re
import subprocess
import sys
import zipfile

PKG = "net.sourceforge.lormerix"

# res/raw/<name>.zip: the folders each holds (the perl runtime is Debian's, so they stay empty).
RAW = {
    "perlrt": ["5.20.1/", "5.20.1/arm-androidabi/"],
    "perlrt_x86": ["5.20.1/", "5.20.1/i686-android/"],
    "perlrt_64": ["5.28.1/", "5.28.1/aarch64-linux/"],
    "perlrt_x86_64": ["5.28.1/", "5.28.1/x86_64-linux/"],
    "perl16": [],
    "perl16_x86": [],
}


def r_ids(r_java):
    ids = {}
    kind = None
    for line in open(r_java, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def make_raw(project, raw_dir):
    os.makedirs(raw_dir, exist_ok=True)
    with zipfile.ZipFile(os.path.join(raw_dir, "exiftool.zip"), "w") as z:
        info = zipfile.ZipInfo("exiftool", date_time=(2020, 1, 1, 0, 0, 0))
        info.external_attr = 0o755 << 16
        with open(os.path.join(project, "stubs", "exiftool", "exiftool"), "rb") as f:
            z.writestr(info, f.read())
    for name, dirs in RAW.items():
        with zipfile.ZipFile(os.path.join(raw_dir, name + ".zip"), "w") as z:
            for d in dirs:
                z.writestr(zipfile.ZipInfo(d, date_time=(2020, 1, 1, 0, 0, 0)), b"")


def run(cmd):
    res = subprocess.run(cmd, capture_output=True, text=True)
    if res.returncode != 0:
        sys.stderr.write(" ".join(cmd) + "\n" + res.stdout + res.stderr)
        sys.exit(1)


def main():
    project, out, framework = sys.argv[1:4]
    ids = r_ids(os.path.join(project, "src/main/java/net/sourceforge/lormerix/R.java"))
    os.makedirs(out, exist_ok=True)
    stable = os.path.join(out, "stable-ids.txt")
    with open(stable, "w") as f:
        for (kind, name), value in sorted(ids.items(), key=lambda e: e[1]):
            f.write("%s:%s/%s = 0x%08x\n" % (PKG, kind, name, value))
    gen = os.path.join(out, "gen")
    make_raw(project, os.path.join(gen, "raw"))
    flat = os.path.join(out, "flat")
    os.makedirs(flat, exist_ok=True)
    for old in os.listdir(flat):
        os.remove(os.path.join(flat, old))
    run(["aapt2", "compile", "--dir", os.path.join(project, "src/main/res"), "-o", os.path.join(flat, "res.zip")])
    for name in sorted(os.listdir(os.path.join(gen, "raw"))):
        run(["aapt2", "compile", os.path.join(gen, "raw", name), "-o", flat])
    java = os.path.join(out, "java")
    run(["aapt2", "link", "-I", framework, "--manifest", os.path.join(project, "src/main/AndroidManifest.xml"),
         "--stable-ids", stable, "--java", java, "-o", os.path.join(out, "resources.apk")]
        + [os.path.join(flat, n) for n in sorted(os.listdir(flat))])
    # aapt2's own R.java is not compiled: it only proves that its ids equal the app's R.
    made = r_ids(os.path.join(java, *PKG.split("."), "R.java"))
    bad = ["%s/%s = %s, R.java: %s" % (key + (hex(value), hex(ids[key]) if key in ids else "missing"))
           for key, value in sorted(made.items()) if ids.get(key) != value]
    if bad:
        sys.stderr.write("aapt2 ids differ from R.java:\n  " + "\n  ".join(bad) + "\n")
        sys.exit(1)


if __name__ == "__main__":
    main()
