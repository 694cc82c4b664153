#!/usr/bin/env python3
"""Writes res/values/ids.xml (every id R.java names) and res/values/public.xml pinning each
resource present under res/ to the id R.java gives it."""
import re, os, glob
ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main')
R = open(ROOT + '/java/com/mivovik/R.java').read()
ids = {}
for cls, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', R, re.S):
    if cls == 'styleable': continue
    for n, v in re.findall(r'int ([A-Za-z0-9_]+)=(0x[0-9a-f]+);', body):
        ids[(cls, n)] = v
res = ROOT + '/res'
open(res + '/values/ids.xml', 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + ''.join(
    '    <item type="id" name="%s"/>\n' % n for (c, n) in sorted(ids) if c == 'id') + '</resources>\n')
present = set()
for f in glob.glob(res + '/*/*'):
    d = os.path.basename(os.path.dirname(f)).split('-')[0]
    name = os.path.basename(f).split('.')[0]
    if d != 'values':
        present.add((d, name))
        if d == 'layout':
            present.update(('id', i) for i in re.findall(r'@\+id/(\w+)', open(f).read()))
        continue
    if f.endswith('public.xml'): continue
    x = open(f).read()
    for tag, n in re.findall(r'<(string-array|integer-array|array|string|color|dimen|style|attr|item type="id")\s+name="([^"]+)"', x):
        t = {'string-array': 'array', 'integer-array': 'array', 'item type="id"': 'id'}.get(tag, tag)
        present.add((t, n))
lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for (c, n) in sorted(present):
    if (c, n) in ids:
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (c, n, ids[(c, n)]))
lines.append('</resources>')
open(res + '/values/public.xml', 'w').write('\n'.join(lines) + '\n')
missing = sorted(k for k in present if k not in ids)
if missing: print('not in R.java:', missing)
