#!/usr/bin/env python3
"""Merges the AARs' manifests into the app's, as the Android build would, for aapt and Robolectric:
permissions, and <application> components and meta-data (children of a component named twice are joined).
${applicationId} is replaced, tools: attributes and tools:node="remove" elements are dropped.
Usage: manifest.py APP_MANIFEST OUT AAR_MANIFEST..."""
import sys
import xml.etree.ElementTree as ET

A = "{http://schemas.android.com/apk/res/android}"
TOOLS = "{http://schemas.android.com/tools}"
ET.register_namespace("android", A[1:-1])


def key(e):
    return e.tag, e.get(A + "name")


def clean(e):
    for child in list(e):
        if child.get(TOOLS + "node") == "remove":
            e.remove(child)
        else:
            clean(child)
    for name in [n for n in e.attrib if n.startswith(TOOLS)]:
        del e.attrib[name]
    return e


def join(into, children):
    have = {key(c): c for c in into}
    for c in children:
        if key(c) in have:
            join(have[key(c)], list(c))
        else:
            into.append(c)
            have[key(c)] = c


app_path, out, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
root = ET.parse(app_path).getroot()
application = root.find("application")
for lib in libs:
    other = clean(ET.parse(lib).getroot())
    join(root, [e for e in other if e.tag in ("uses-permission", "permission")])
    if other.find("application") is not None:
        join(application, list(other.find("application")))
text = ET.tostring(clean(root), encoding="unicode").replace("${applicationId}", root.get("package"))
with open(out, "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n' + text + "\n")
