#!/usr/bin/env python3
"""Rewrites README.md's left-out list (between <!--LEFTOUT--> and <!--/LEFTOUT-->) from pom.xml's exclude list.
Developer tool. A per-file reason may be given in leftout_reasons.tsv beside it (path<TAB>reason)."""
import re, sys, os
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from parts import part, ORDER
repo = sys.argv[1] if len(sys.argv) > 1 else '.'
pom = open(f'{repo}/pom.xml').read()
m = re.search(r'<!--EXCLUDES-->(.*?)<!--/EXCLUDES-->', pom, re.S)
excl = re.findall(r'<exclude>([^<]+)</exclude>', m.group(1))
reasons = {}
rf = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'leftout_reasons.tsv')
if os.path.exists(rf):
    for line in open(rf):
        if '\t' in line:
            p, r = line.rstrip('\n').split('\t', 1); reasons[p] = r
import subprocess
first = set(subprocess.run(['git', '-C', repo, 'ls-tree', '-r', '--name-only', 'b758974', 'src/main/java/'], capture_output=True, text=True).stdout.split())
for e in excl:
    if 'src/main/java/' + e not in first and not e.endswith('/'):
        reasons.setdefault(e, 'not a first-commit file: a class written for a caller that is itself still left out; it waits with it')
exset = set(excl)
for e in excl:
    base, ext = os.path.splitext(e)
    other = base + ('.kt' if ext == '.java' else '.java')
    if os.path.exists(f'{repo}/src/main/java/{other}') and other not in exset:
        reasons.setdefault(e, f'a second copy of a class whose {os.path.splitext(other)[1]} copy is built (the one its callers use)')
groups = {}
for e in excl: groups.setdefault(part(e), []).append(e)
out = [f'{len(excl)} files are not in the build yet (the exclude list in pom.xml, same groups): first-commit files, and a few new classes marked as such.',
       'Unless a line says otherwise, the reason is: it uses classes or resources that are not in the tree yet',
       '(see ../shared/inventory), and its part, named in the heading, brings it in.', '']
for g in ORDER:
    if g not in groups: continue
    out.append(f'### {g} ({len(groups[g])})')
    for e in sorted(groups[g]):
        r = reasons.get(e) or next((v for k, v in reasons.items() if k.endswith('/') and e.startswith(k)), None)
        out.append(f'- `{e}`' + (f': {r}' if r else ''))
    out.append('')
r = open(f'{repo}/README.md').read()
r = re.sub(r'<!--LEFTOUT-->.*?<!--/LEFTOUT-->', lambda _: '<!--LEFTOUT-->\n' + '\n'.join(out) + '<!--/LEFTOUT-->', r, flags=re.S)
open(f'{repo}/README.md', 'w').write(r)
