# Stand-in for the bundled quoteshot tool (eco.zip): a job folder holds items.json
# ({"client", "items": [{"item", "qty"}]}) and pricebook.json ({"currency", "tax_rate",
# "items": {code: {"name", "unit", "price"}}}); `show <job>`, `items <job>` (priced line items) and
# `render <job> --out <dir>` (quote.txt and quote.html with the totals).
import argparse
import html
import json
import os
import sys


def price(job):
    with open(os.path.join(job, "items.json"), encoding="utf-8") as fh:
        items = json.load(fh)
    with open(os.path.join(job, "pricebook.json"), encoding="utf-8") as fh:
        book = json.load(fh)
    lines, unpriced = [], []
    for it in items.get("items", []):
        entry = book.get("items", {}).get(it.get("item"))
        if not isinstance(entry, dict) or not isinstance(entry.get("price"), (int, float)):
            unpriced.append(str(it.get("item")))
            continue
        qty = it.get("qty", 1)
        lines.append({"item": it["item"], "name": entry.get("name", it["item"]), "unit": entry.get("unit", ""),
                      "qty": qty, "price": entry["price"], "total": round(qty * entry["price"], 2)})
    sub = round(sum(l["total"] for l in lines), 2)
    tax = round(sub * book.get("tax_rate", 0), 2)
    return items, book, lines, unpriced, {"subtotal": sub, "tax": tax, "total": round(sub + tax, 2)}


def main():
    ap = argparse.ArgumentParser(prog="quoteshot")
    ap.add_argument("verb", choices=["show", "items", "render"])
    ap.add_argument("job")
    ap.add_argument("--out")
    a = ap.parse_args()
    try:
        items, book, lines, unpriced, totals = price(a.job)
    except (OSError, ValueError, TypeError, AttributeError) as e:
        print("quoteshot: cannot read the job (items.json, pricebook.json): %s" % e, file=sys.stderr)
        return 2
    cur = book.get("currency", "")
    job = os.path.basename(os.path.abspath(a.job))
    if a.verb == "show":
        print("Job %s for %s\n%d line items, %d price book entries, currency %s, tax rate %s"
              % (job, items.get("client", "(no client)"), len(items.get("items", [])),
                 len(book.get("items", {})), cur or "(none)", book.get("tax_rate", 0)))
        print("Not in the price book: " + (", ".join(unpriced) or "none"))
        return 0
    if unpriced:
        print("not in the price book: " + ", ".join(unpriced))
        return 1
    rows = ["%s%s %s @ %.2f = %.2f %s" % (l["qty"], " " + l["unit"] if l["unit"] else "", l["name"],
                                         l["price"], l["total"], cur) for l in lines]
    sums = ["%s: %.2f %s" % (k.capitalize(), v, cur) for k, v in totals.items()]
    if a.verb == "items":
        print("\n".join(rows + [""] + sums))
        return 0
    out = a.out or a.job
    os.makedirs(out, exist_ok=True)
    head = "Quote %s for %s" % (job, items.get("client", "(no client)"))
    with open(os.path.join(out, "quote.txt"), "w", encoding="utf-8") as fh:
        fh.write("\n".join([head, ""] + rows + [""] + sums) + "\n")
    cells = "".join("<tr><td>%s</td><td>%s %s</td><td>%.2f</td><td>%.2f</td></tr>"
                    % (html.escape(l["name"]), l["qty"], html.escape(l["unit"]), l["price"], l["total"]) for l in lines)
    with open(os.path.join(out, "quote.html"), "w", encoding="utf-8") as fh:
        fh.write("<!doctype html><meta charset=utf-8><title>%s</title><h1>%s</h1><table><tr><th>Item</th>"
                 "<th>Qty</th><th>Price</th><th>Total</th></tr>%s</table><p>%s</p>\n"
                 % (html.escape(head), html.escape(head), cells, "<br>".join(html.escape(s) for s in sums)))
    print("wrote quote.txt and quote.html in %s (total %.2f %s)" % (out, totals["total"], cur))
    return 0


if __name__ == "__main__":
    sys.exit(main())
