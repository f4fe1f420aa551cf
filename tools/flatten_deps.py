#!/usr/bin/env python3
"""Gradle-like ("highest version wins") flattening of an Android dependency graph for Maven.

Reads roots from a text file (lines: "<scope> group:artifact:version", '#' comments), walks the
POMs (fetched into the local Maven repo with mvn itself, in batches), and rewrites the block
between '<!-- BEGIN flat-deps -->' and '<!-- END flat-deps -->' in the given pom.xml with one
<dependency> per selected artifact: explicit version, <type>aar</type> where the artifact is an
AAR, and a wildcard exclusion so that Maven does no mediation of its own.
Usage: flatten_deps.py roots.txt pom.xml
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

REPO = os.environ.get('M2_REPO') or os.path.expanduser('~/.m2/repository')
MVN = os.environ.get('MVN', 'mvn')
NS = '{http://maven.apache.org/POM/4.0.0}'

def pom_path(g, a, v):
    return os.path.join(REPO, g.replace('.', '/'), a, v, f'{a}-{v}.pom')

def fetch(coords):
    """Download the POMs of coords (list of (g,a,v)) with mvn, one batch."""
    deps = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
        f'<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
        f'</exclusion></exclusions></dependency>' for g, a, v in coords)
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, 'pom.xml'), 'w') as f:
            f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                    '<groupId>tmp</groupId><artifactId>fetch-poms</artifactId><version>1</version>'
                    f'<dependencies>{deps}</dependencies></project>')
        cmd = [MVN, '-q', '-B', '-f', os.path.join(d, 'pom.xml'), 'dependency:resolve']
        if REPO != os.path.expanduser('~/.m2/repository'):
            cmd.insert(1, f'-Dmaven.repo.local={REPO}')
        subprocess.run(cmd, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)

def t(el, name, default=None):
    x = el.find(NS + name) if el is not None else None
    return x.text.strip() if x is not None and x.text else default

class Missing(Exception):
    pass

_cache = {}
def model(g, a, v):
    """Effective model: (props, depMgmt{(g,a,type,cls): dict}, deps[list of dict], packaging)."""
    key = (g, a, v)
    if key in _cache:
        return _cache[key]
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        raise Missing(key)
    root = ET.parse(p).getroot()
    if not root.tag.startswith(NS):  # POM without namespace
        for el in root.iter():
            el.tag = NS + el.tag
    parent = root.find(NS + 'parent')
    props, mgmt, deps = {}, {}, []
    if parent is not None:
        pp, pm, pd, _ = model(t(parent, 'groupId'), t(parent, 'artifactId'), t(parent, 'version'))
        props.update(pp); mgmt.update(pm); deps = list(pd)
    gid = t(root, 'groupId') or t(parent, 'groupId')
    ver = t(root, 'version') or t(parent, 'version')
    for k, val in (('project.groupId', gid), ('project.version', ver), ('project.artifactId', a),
                   ('pom.version', ver), ('version', ver), ('groupId', gid)):
        props[k] = val
    if parent is not None:
        props['project.parent.version'] = t(parent, 'version')
        props['project.parent.groupId'] = t(parent, 'groupId')
    pr = root.find(NS + 'properties')
    if pr is not None:
        for e in pr:
            props[e.tag[len(NS):]] = (e.text or '').strip()
    def interp(s):
        for _ in range(10):
            if not s or '${' not in s:
                return s
            s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
        return s
    def dep(e):
        return {'g': interp(t(e, 'groupId')), 'a': interp(t(e, 'artifactId')),
                'v': interp(t(e, 'version')), 'type': interp(t(e, 'type', 'jar')),
                'cls': interp(t(e, 'classifier')), 'scope': interp(t(e, 'scope')),
                'optional': interp(t(e, 'optional', 'false')) == 'true'}
    dm = root.find(NS + 'dependencyManagement/' + NS + 'dependencies')
    own_mgmt = {}
    if dm is not None:
        for e in dm.findall(NS + 'dependency'):
            d = dep(e)
            if d['scope'] == 'import':
                _, im, _, _ = model(d['g'], d['a'], d['v'])
                for k2, v2 in im.items():
                    own_mgmt.setdefault(k2, v2)
            else:
                own_mgmt[(d['g'], d['a'], d['type'], d['cls'])] = d
    mgmt.update(own_mgmt)
    ds = root.find(NS + 'dependencies')
    if ds is not None:
        own = [dep(e) for e in ds.findall(NS + 'dependency')]
        keys = {(d['g'], d['a']) for d in own}
        deps = [d for d in deps if (d['g'], d['a']) not in keys] + own
    for d in deps:
        m = mgmt.get((d['g'], d['a'], d['type'], d['cls'])) or mgmt.get((d['g'], d['a'], 'jar', d['cls']))
        if not d['v'] and m:
            d['v'] = m['v']
        if not d['scope']:
            d['scope'] = (m or {}).get('scope') or 'compile'
    res = (props, mgmt, deps, interp(t(root, 'packaging', 'jar')))
    _cache[key] = res
    return res

def vkey(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ''))
        else:  # qualifiers (alpha, beta, rc) sort below a release
            q = {'alpha': 0, 'beta': 1, 'rc': 2}.get(re.sub(r'\d+', '', p.lower()), 1)
            n = int(re.sub(r'\D', '', p) or 0)
            out.append((1, q, n))
    out.append((1.5, 0, ''))
    return out

def vmax(a, b):
    return a if b is None or vkey(a) >= vkey(b) else b

def plain(v):
    """[1.2] / [1.2,1.2] / [1.2,) -> 1.2 (ranges are taken at their lower bound)."""
    if v and v[0] in '[(':
        lo = v.strip('[]()').split(',')[0].strip()
        return lo or v.strip('[]()').split(',')[1].strip()
    return v

def main():
    roots_file, pom_file = sys.argv[1], sys.argv[2]
    roots, boms = [], []  # (scope, g, a, v, type); (g, a, v)

    for line in open(roots_file):
        line = line.split('#')[0].strip()
        if not line:
            continue
        scope, coord = line.split()
        parts = coord.split(':')
        g, a, v = parts[:3]
        if scope == 'bom':  # like Gradle's platform(): its versions take part in "highest wins"
            boms.append((g, a, v))
            continue
        roots.append((scope, g, a, v, parts[3] if len(parts) > 3 else None))
    # audioswitch is not served; the app's code compiles without it
    skip = {('org.robolectric', 'android-all'), ('com.github.davidliu', 'audioswitch')}
    selected, types = {}, {}
    for _, g, a, v, ty in roots:
        selected[(g, a)] = vmax(v, selected.get((g, a)))
    for b in boms:
        if not os.path.exists(pom_path(*b)):
            fetch([b])
    bom_items = [item for b in boms for item in model(*b)[1].items()]
    for _ in range(60):
        before = dict(selected)
        missing, reach, constraints = set(), {}, {}
        queue = [((g, a), scope) for scope, g, a, v, ty in roots]
        while queue:
            ga, scope = queue.pop(0)
            if ga in reach and (reach[ga] == 'compile' or scope == 'test'):
                continue
            reach[ga] = 'compile' if scope == 'compile' or reach.get(ga) == 'compile' else 'test'
            try:
                props, mgmt, deps, packaging = model(ga[0], ga[1], selected[ga])
            except Missing as e:
                missing.add(e.args[0]); continue
            types.setdefault(ga, packaging)
            for d in deps:
                if d['scope'] not in ('compile', 'runtime') or d['optional'] or not d['v']:
                    continue
                dga = (d['g'], d['a'])
                if dga in skip:
                    continue
                if d['type'] == 'aar':
                    types[dga] = 'aar'
                selected[dga] = vmax(plain(d['v']), selected.get(dga))
                queue.append((dga, scope))
            for (cg, ca, _, _), c in list(mgmt.items()) + bom_items:  # Gradle constraints published as dependencyManagement
                if c.get('v') and not c['v'].startswith('${'):
                    constraints[(cg, ca)] = vmax(plain(c['v']), constraints.get((cg, ca)))
        if missing:
            print(f'fetching {len(missing)} POMs', file=sys.stderr)
            fetch(sorted(missing))
            still = [m for m in missing if not os.path.exists(pom_path(*m))]
            if still:
                sys.exit(f'POMs not available: {still}')
            continue
        changed = False
        for ga in reach:
            c = constraints.get(ga)
            if c and vkey(c) > vkey(selected[ga]):
                selected[ga] = c; changed = True
        if not changed and all(before.get(ga) == selected[ga] for ga in reach):
            break
    else:
        sys.exit('no fixed point')
    out = []
    for ga in sorted(reach, key=lambda x: (reach[x] != 'compile', x)):
        g, a = ga
        v = selected[ga]
        packaging = model(g, a, v)[3]
        ty = 'aar' if packaging == 'aar' or types.get(ga) == 'aar' else ('pom' if packaging == 'pom' else 'jar')
        out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   + (f'<type>{ty}</type>' if ty != 'jar' else '')
                   + ('<scope>test</scope>' if reach[ga] == 'test' else '')
                   + '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    text = open(pom_file).read()
    new = re.sub(r'(<!-- BEGIN flat-deps[^>]*-->\n).*?(\s*<!-- END flat-deps -->)',
                 lambda m: m.group(1) + '\n'.join(out) + m.group(2), text, flags=re.S)
    open(pom_file, 'w').write(new)
    print(f'{len(out)} dependencies written ({sum(1 for x in reach.values() if x == "compile")} compile)', file=sys.stderr)

if __name__ == '__main__':
    main()
