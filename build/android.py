#!/usr/bin/env python3
"""Build step for Maven (no Android Gradle plugin here): unpacks the AARs that Maven copied to
target/aars, puts their classes into target/classes, compiles the app's and the libraries'
resources with Debian's aapt (v1) into target/resources.ap_ and R for com.cydavel, writes one R
class per library, and tells Robolectric where the app is (test_config.properties)."""
import glob, os, re, shutil, subprocess, sys, zipfile

base = sys.argv[1]
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")
rdir = os.path.join(target, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(base, "src", "main", "AndroidManifest.xml")
APP_PACKAGE = "com.cydavel"
KEPT_R = {"androidx.viewpager"}  # the first commit holds this one

def patch_values(text):
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
    text = re.sub(r"<id name=", "<item type=\"id\" name=", text)
    text = re.sub(r"<attr [^>]*name=\"android:[^>]*>", lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)
    text = text.replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>")
    text = re.sub(r"<dimen name=\"([^\"]+)\">([\d.]+%)</dimen>", r'<item name="\1" type="fraction">\2</item>', text)
    return text

def copy_res(src, dst, macros, fractions):
    os.makedirs(dst)
    for folder in sorted(os.listdir(src)):
        v = re.search(r"-v(\d+)", folder)
        if v and int(v.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, out)
                continue
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], open(path, encoding="utf-8").read())
            text = re.sub(r"@dimen/([\w.]+)", lambda m: ("@fraction/" if m.group(1) in fractions else "@dimen/") + m.group(1), text)
            if folder.startswith("values"):
                text = patch_values(text)
            else:
                text = text.replace("\"@id/", "\"@+id/")
            open(out, "w", encoding="utf-8").write(text)

def main():
    unpacked = os.path.join(target, "aar")
    shutil.rmtree(unpacked, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    libs = []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        out = os.path.join(unpacked, os.path.basename(aar)[:-4])
        zipfile.ZipFile(aar).extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.endswith("module-info.class")])
        libs.append(out)

    macros, fractions = {}, set()
    for lib in libs:
        for values in glob.glob(os.path.join(lib, "res", "values*", "*.xml")):
            text = open(values, encoding="utf-8").read()
            for name, value in re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", text):
                macros[name] = value.strip()
            fractions.update(re.findall(r"<dimen name=\"([^\"]+)\">[\d.]+%</dimen>", text))
    res_args = ["-S", os.path.join(base, "src", "main", "res")]
    for lib in libs:
        if os.path.isdir(os.path.join(lib, "res")):
            dst = os.path.join(target, "aar-res", os.path.basename(lib))
            shutil.rmtree(dst, ignore_errors=True)
            copy_res(os.path.join(lib, "res"), dst, macros, fractions)
            if os.listdir(dst):
                res_args += ["-S", dst]

    os.makedirs(rdir, exist_ok=True)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", MANIFEST, "-I", FRAMEWORK, *res_args, "-J", rdir,
                    "-F", os.path.join(target, "resources.ap_"), "--custom-package", APP_PACKAGE,
                    "--output-text-symbols", target], check=True)

    values = {}
    for line in open(os.path.join(target, "R.txt"), encoding="utf-8"):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        values[(rtype, name)] = (kind, value)
    symbols = {}
    for lib in libs:
        rtxt = os.path.join(lib, "R.txt")
        package = re.search(r"package=\"([^\"]+)\"", open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()).group(1)
        if not os.path.exists(rtxt) or package in KEPT_R or package == APP_PACKAGE:
            continue
        for line in open(rtxt, encoding="utf-8"):
            parts = line.split(" ", 3)
            if len(parts) == 4:
                symbols.setdefault(package, set()).add((parts[1], parts[2], parts[0]))
    for package, entries in symbols.items():
        by_type = {}
        for rtype, name, kind in sorted(entries):
            kind, value = values.get((rtype, name), (kind, "{ }" if kind == "int[]" else "0"))
            by_type.setdefault(rtype, []).append(f"    public static {kind} {name} = {value};")
        body = "".join(f"  public static final class {t} {{\n" + "\n".join(f) + "\n  }\n" for t, f in sorted(by_type.items()))
        folder = os.path.join(rdir, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        open(os.path.join(folder, "R.java"), "w", encoding="utf-8").write(
            f"package {package};\n\npublic final class R {{\n{body}}}\n")

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, "test_config.properties"), "w").write(
        f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={os.path.join(target, 'resources.ap_')}\n"
        f"android_custom_package={APP_PACKAGE}\n")

main()
