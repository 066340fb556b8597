#!/usr/bin/env python3
"""Developer tool. Compile; put every file with an error on the exclude list of pom.xml; repeat until the build compiles.
Usage: exclude_loop.py [repo] ; writes the list between <!--EXCLUDES--> and <!--/EXCLUDES--> markers."""
import re, subprocess, sys, os
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from parts import render
repo = sys.argv[1] if len(sys.argv) > 1 else '.'
os.chdir(repo)
pom = open('pom.xml').read()
m = re.search(r'<!--EXCLUDES-->(.*?)<!--/EXCLUDES-->', pom, re.S)
excl = set(re.findall(r'<exclude>([^<]+)</exclude>', m.group(1))) if m else set()
def write():
    s = open('pom.xml').read()
    body = render(excl)
    s = re.sub(r'<!--EXCLUDES-->.*?(<!--/EXCLUDES-->|$)', lambda _: '<!--EXCLUDES-->' + body + '\n                    <!--/EXCLUDES-->', s, count=1, flags=re.S) if '<!--/EXCLUDES-->' in s else s.replace('<!--EXCLUDES-->', '<!--EXCLUDES-->' + body + '\n                    <!--/EXCLUDES-->')
    open('pom.xml', 'w').write(s)
rx = re.compile(r'(?:file://)?\S*/target/filtered-src/(\S+?\.(?:kt|java))')
for rnd in range(60):
    write()
    out = subprocess.run(['mvn', '-B', '-o', '-q', 'clean', 'compile'], capture_output=True, text=True).stdout
    bad = {m.group(1) for line in out.splitlines() if line.startswith('[ERROR]') for m in [rx.search(line)] if m}
    print(f'round {rnd}: {len(bad)} files with errors, excluded {len(excl)}', flush=True)
    if not bad:
        if 'BUILD FAILURE' in out or '[ERROR]' in out:
            print(out[-3000:]); sys.exit(1)
        break
    excl |= bad
write()
print('done', len(excl))
