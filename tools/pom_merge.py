#!/usr/bin/env python3
"""Developer tool: git merge driver for pom.xml: the exclude list merges as sets (a line taken off on either side stays off,
a line put back on either side stays on); the rest of the file merges with git merge-file.
usage: pom_merge.py %O %A %B  (result written to %A)"""
import re, subprocess, sys, os
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from parts import render
O, A, B = sys.argv[1:4]
rx = re.compile(r'<!--EXCLUDES-->(.*?)<!--/EXCLUDES-->', re.S)
def split(p):
    s = open(p).read(); m = rx.search(s)
    if not m: return s, None
    return s[:m.start()] + '<!--EXCLUDES--><!--/EXCLUDES-->' + s[m.end():], set(re.findall(r'<exclude>([^<]+)</exclude>', m.group(1)))
so, eo = split(O); sa, ea = split(A); sb, eb = split(B)
for p, s in ((O, so), (A, sa), (B, sb)): open(p, 'w').write(s)
rc = subprocess.run(['git', 'merge-file', '-L', 'ours', '-L', 'base', '-L', 'theirs', A, O, B]).returncode
if ea is not None and eb is not None and eo is not None:
    merged = (eo - (eo - ea) - (eo - eb)) | (ea - eo) | (eb - eo)
else:
    merged = ea or eb or set()
s = open(A).read()
s = s.replace('<!--EXCLUDES--><!--/EXCLUDES-->', '<!--EXCLUDES-->' + render(merged) + '\n                    <!--/EXCLUDES-->')
open(A, 'w').write(s)
sys.exit(1 if rc else 0)
