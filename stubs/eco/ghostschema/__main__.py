# Stand-in for the bundled ghostschema tool (eco.zip): `inspect <file>` lists a JSON Schema's
# properties (nested ones dotted) and required fields, or an OpenAPI JSON document's paths and methods.
import json
import os
import sys

METHODS = ("get", "put", "post", "delete", "options", "head", "patch", "trace")


def props(schema, prefix, out):
    # One line per property: name, type, and whether the enclosing object requires it.
    req = schema.get("required")
    required = set(req) if isinstance(req, list) else set()
    for name, sub in (schema.get("properties") or {}).items():
        sub = sub if isinstance(sub, dict) else {}
        t = sub.get("type") or ("ref " + sub["$ref"] if "$ref" in sub else "any")
        out.append("  %s%s: %s%s" % (prefix, name, "|".join(t) if isinstance(t, list) else t,
                                     " (required)" if name in required else ""))
        props(sub, prefix + name + ".", out)
        if isinstance(sub.get("items"), dict):
            props(sub["items"], prefix + name + "[].", out)


def main():
    if len(sys.argv) != 3 or sys.argv[1] != "inspect":
        print("usage: ghostschema inspect <file>", file=sys.stderr)
        return 2
    try:
        with open(sys.argv[2], encoding="utf-8") as f:
            doc = json.load(f)
    except (OSError, ValueError) as e:
        print("cannot read %s as JSON: %s" % (sys.argv[2], e), file=sys.stderr)
        return 2
    name = os.path.basename(sys.argv[2])
    if isinstance(doc, dict) and ("openapi" in doc or "swagger" in doc) and isinstance(doc.get("paths"), dict):
        info = doc.get("info") or {}
        version = doc.get("openapi") or doc.get("swagger")
        out = ["%s: OpenAPI %s - %s %s" % (name, version, info.get("title", "?"), info.get("version", "")),
               "paths (%d):" % len(doc["paths"])]
        ops = 0
        for p, item in doc["paths"].items():
            for m in METHODS:
                op = item.get(m) if isinstance(item, dict) else None
                if isinstance(op, dict):
                    ops += 1
                    label = op.get("operationId") or op.get("summary") or ""
                    out.append("  %-7s %s%s" % (m.upper(), p, "  - " + label if label else ""))
        out.append("operations: %d" % ops)
    elif isinstance(doc, dict) and ("properties" in doc or "$schema" in doc or "type" in doc):
        out = ["%s: JSON Schema - %s (type %s)" % (name, doc.get("title", "untitled"), doc.get("type", "any")),
               "required: %s" % (", ".join(map(str, doc.get("required") or [])) or "none"), "properties:"]
        props(doc, "", out)
        for key in ("$defs", "definitions"):
            for dn, d in (doc.get(key) or {}).items():
                out.append("%s/%s:" % (key, dn))
                props(d if isinstance(d, dict) else {}, "", out)
    else:
        print("%s is neither a JSON Schema nor an OpenAPI document" % name, file=sys.stderr)
        return 2
    print("\n".join(out))
    return 0


if __name__ == "__main__":
    sys.exit(main())
