#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource defined under src/main/res gets the id that the
given com.obnonia.fon.R holds for it, so that the ids compiled into the code name the linked resources.
A resource that the given R lacks stops the build."""
import glob, os, re, sys
import xml.etree.ElementTree as ET

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RES = os.path.join(ROOT, "src/main/res")
R_JAVA = os.path.join(ROOT, "src/main/java/com/obnonia/fon/R.java")
PUBLIC = os.path.join(RES, "values/public.xml")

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
found, layout_ids, value_ids = set(), set(), set()
for path in glob.glob(os.path.join(RES, "*", "*")):
    folder = os.path.basename(os.path.dirname(path))
    rtype = folder.split("-")[0]
    name = os.path.basename(path)
    if rtype == "values":
        if name == "public.xml":
            continue
        for el in ET.parse(path).getroot():
            if el.tag == "declare-styleable":
                found.update(("attr", a.get("name")) for a in el if a.tag == "attr" and ":" not in a.get("name"))
            elif el.tag == "item" and el.get("type"):
                found.add((el.get("type"), el.get("name")))
                if el.get("type") == "id":
                    value_ids.add(el.get("name"))
            elif el.tag in VALUE_TAGS:
                found.add((VALUE_TAGS[el.tag], el.get("name")))
        continue
    found.add((rtype, name.split(".")[0]))
    if name.endswith(".xml"):
        text = open(path, encoding="utf-8").read()
        layout_ids.update(re.findall(r"@\+id/(\w+)", text))
found.update(("id", i) for i in layout_ids)

missing = sorted(f"{t}/{n}" for t, n in found if (t, n.replace(".", "_")) not in ids)
if missing:
    sys.exit("pin_resources: not in the given R.java: " + ", ".join(missing))
# aapt pins an id only where values declare it, so the ids that layouts create are declared here too.
lines = [f'  <item type="id" name="{i}"/>' for i in sorted(layout_ids - value_ids)]
lines += [f'  <public type="{t}" name="{n}" id="{ids[(t, n.replace(".", "_"))]}"/>' for t, n in sorted(found)]
text = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by tools/pin_resources.py -->\n<resources>\n" + \
       "\n".join(lines) + "\n</resources>\n"
os.makedirs(os.path.dirname(PUBLIC), exist_ok=True)
if not os.path.exists(PUBLIC) or open(PUBLIC).read() != text:
    open(PUBLIC, "w").write(text)
