#!/usr/bin/env python3
"""Writes src/main/res/values/ids.xml and public.xml from the committed R.java.

aapt must give every resource the number that the committed R.java names, so public.xml pins each
resource that the res folder defines and R.java names; ids.xml declares each @+id of a layout that
R.java names (aapt wants those declared in a values file to make them public).
Run from the project root after adding or removing resources:  python3 .ci/public_xml.py
"""
import glob, os, re

RES = "src/main/res"
R_JAVA = "src/main/java/com/selletra/android/main/R.java"

r = {}
kind = None
for line in open(R_JAVA, encoding="utf-8"):
    m = re.search(r"public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r"public static final int (\w+) = (-?\d+);", line)
    if m and kind != "styleable":
        r.setdefault(kind, {})[m.group(1)] = int(m.group(2))

defined = set()
layout_ids = set()
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "array": "array",
              "string-array": "array", "integer-array": "array", "integer": "integer",
              "style": "style", "attr": "attr", "bool": "bool"}
for path in glob.glob(RES + "/*/*"):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    name = os.path.basename(path).split(".")[0]
    if folder == "values":
        if os.path.basename(path) in ("public.xml", "ids.xml"):
            continue
        text = open(path, encoding="utf-8").read()
        for tag, nm in re.findall(r"<([\w-]+)\s+name=\"([^\"]+)\"", text):
            if tag in VALUE_TAGS:
                defined.add((VALUE_TAGS[tag], nm))
        for nm in re.findall(r"<item\s+type=\"id\"\s+name=\"([^\"]+)\"", text):
            defined.add(("id", nm))
        continue
    defined.add((folder, name))
    if path.endswith(".xml"):
        layout_ids.update(re.findall(r"@\+id/(\w+)", open(path, encoding="utf-8").read()))

ids = sorted(i for i in layout_ids if i in r.get("id", {}) and ("id", i) not in defined)
with open(RES + "/values/ids.xml", "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by .ci/public_xml.py -->\n<resources>\n')
    for i in ids:
        f.write('    <item type="id" name="%s"/>\n' % i)
    f.write("</resources>\n")
defined.update(("id", i) for i in ids)

with open(RES + "/values/public.xml", "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by .ci/public_xml.py: R.java\'s numbers -->\n<resources>\n')
    for kind in sorted(r):
        for name, value in sorted(r[kind].items(), key=lambda kv: kv[1]):
            if (kind, name) in defined:
                f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, value))
    f.write("</resources>\n")
