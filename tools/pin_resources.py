#!/usr/bin/env python3
"""Writes target/stable-ids.txt for aapt2 link --stable-ids: every resource defined under src/main/res gets
the id that the given com.obnonia.fon.R holds for it, so that the ids compiled into the code name the linked
resources. A resource that the given R lacks stops the build."""
import glob, os, re, sys
import xml.etree.ElementTree as ET

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RES = os.path.join(ROOT, "src/main/res")
R_JAVA = os.path.join(ROOT, "src/main/java/com/obnonia/fon/R.java")
STABLE_IDS = os.path.join(ROOT, "target/stable-ids.txt")

ids, cls = {}, None
for line in open(R_JAVA):
    m = re.search(r"static final class (\w+)", line)
    if m:
        cls = m.group(1)
        continue
    m = re.search(r"int (\w+)\s*=\s*(0x7f[0-9a-fA-F]{6})", line)
    if m and cls != "styleable":
        ids[(cls, m.group(1))] = m.group(2)

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "integer": "integer", "bool": "bool",
              "style": "style", "attr": "attr", "array": "array", "string-array": "array",
              "integer-array": "array", "drawable": "drawable"}
found = set()
for path in glob.glob(os.path.join(RES, "*", "*")):
    folder = os.path.basename(os.path.dirname(path))
    rtype = folder.split("-")[0]
    name = os.path.basename(path)
    if rtype == "values":
        for el in ET.parse(path).getroot():
            if el.tag == "declare-styleable":
                found.update(("attr", a.get("name")) for a in el if a.tag == "attr" and ":" not in a.get("name"))
            elif el.tag == "item" and el.get("type"):
                found.add((el.get("type"), el.get("name")))
            elif el.tag in VALUE_TAGS:
                found.add((VALUE_TAGS[el.tag], el.get("name")))
        continue
    found.add((rtype, name.split(".")[0]))
    if name.endswith(".xml"):
        text = open(path, encoding="utf-8").read()
        found.update(("id", i) for i in re.findall(r"@\+id/(\w+)", text))

missing = sorted(f"{t}/{n}" for t, n in found if (t, n.replace(".", "_")) not in ids)
if missing:
    sys.exit("pin_resources: not in the given R.java: " + ", ".join(missing))
os.makedirs(os.path.dirname(STABLE_IDS), exist_ok=True)
with open(STABLE_IDS, "w") as f:
    f.writelines(f"com.obnonia.fon:{t}/{n} = {ids[(t, n.replace('.', '_'))]}\n" for t, n in sorted(found))
