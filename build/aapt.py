#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that target/aars.txt lists (their
classes go to target/classes), pins the ids of the hand-written R.java with a generated public.xml,
links src/main/res with the AARs' resources by Debian's aapt into target/resources.ap_ (the
resource APK that Robolectric loads), writes the AAR packages' R classes, and fails when an id
that aapt gave differs from R.java."""
import os, re, shutil, subprocess, sys, zipfile

TARGET = 'target'
R_JAVA = 'src/main/java/com/rarepebble/dietdiary/R.java'
MANIFEST = 'src/main/AndroidManifest.xml'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
GEN = os.path.join(TARGET, 'generated-sources', 'aapt')
APK = os.path.join(TARGET, 'resources.ap_')


def unpack_aars():
    with open(os.path.join(TARGET, 'aars.txt')) as f:
        aars = [p for p in f.read().strip().split(os.pathsep) if p]
    res_dirs, packages = [], []
    for aar in aars:
        out = os.path.join(TARGET, 'aar', os.path.basename(aar)[:-4])
        if not os.path.isdir(out):
            zipfile.ZipFile(aar).extractall(out)
            jars = [os.path.join(out, 'classes.jar')]
            libs = os.path.join(out, 'libs')
            jars += [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
            for jar in filter(os.path.exists, jars):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(os.path.join(TARGET, 'classes'),
                                 [n for n in z.namelist() if n.endswith('.class')])
            values = os.path.join(out, 'res', 'values')
            for name in os.listdir(values) if os.path.isdir(values) else []:
                path = os.path.join(values, name)
                with open(path, encoding='utf-8') as f:
                    text = f.read()
                # aapt v1 rejects <id name="x"/>
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(re.sub(r'<id name=', '<item type="id" name=', text))
        if os.path.isdir(os.path.join(out, 'res')):
            res_dirs.append(os.path.join(out, 'res'))
            with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    return res_dirs, packages


def r_java_ids():
    ids, cls = {}, None
    with open(R_JAVA, encoding='utf-8') as f:
        for line in f:
            m = re.search(r'static final class (\w+)', line)
            if m:
                cls = m.group(1)
            m = re.search(r'public static int (\w+) = (0x[0-9a-f]+);', line)
            if m and cls != 'styleable':
                ids[(cls, m.group(1))] = int(m.group(2), 16)
    return ids


# aapt v1 fills free type ids from 1 in the order it meets types, and stops unless type 1 is attr;
# R.java puts attr at 4, so every other type is pinned too and types 1 and 2 stay empty.
OTHER_TYPES = {'bool': 5, 'integer': 0xa, 'interpolator': 0xb, 'raw': 0xf, 'transition': 0x12,
               'anim': 0x14, 'animator': 0x15, 'font': 0x16, 'mipmap': 0x17, 'fraction': 0x18}


def other_type_ids(res_dirs):
    names = {}
    for res in res_dirs:
        for folder in sorted(os.listdir(res)):
            kind = folder.split('-')[0]
            if kind in OTHER_TYPES:
                for f in sorted(os.listdir(os.path.join(res, folder))):
                    names.setdefault(kind, f.split('.')[0])
            elif kind == 'values':
                for f in sorted(os.listdir(os.path.join(res, folder))):
                    with open(os.path.join(res, folder, f), encoding='utf-8') as x:
                        for k, n in re.findall(r'<(bool|integer) name="([^"]+)"', x.read()):
                            names.setdefault(k, n)
    return {(kind, name): 0x7f000000 | OTHER_TYPES[kind] << 16 for kind, name in names.items()}


def write_public(ids):
    values = os.path.join(TARGET, 'aapt-public', 'values')
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('<resources>\n')
        for (cls, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
            if cls == 'id':
                f.write(f'  <item type="id" name="{name}"/>\n')
            # R turns the dots of style names into underscores
            xml_name = name.replace('_', '.') if cls == 'style' else name
            f.write(f'  <public type="{cls}" name="{xml_name}" id="0x{value:08x}"/>\n')
        f.write('</resources>\n')


def order_dslv_styleable(linked):
    """The drag-sort-listview AAR's code has its styleable indexes compiled in, in its own
    declaration order (its R.txt), while the pinned attr ids sort otherwise: its array gets the
    ids in that order, which attribute resolution accepts."""
    aar = os.path.join(TARGET, 'aar', 'drag-sort-listview-1.0')
    with open(os.path.join(aar, 'R.txt'), encoding='utf-8') as f:
        index = {m.group(1): int(m.group(2))
                 for m in re.finditer(r'int styleable DragSortListView_(\w+) (\d+)', f.read())}
    ids = [f'0x{linked[("attr", name)]:08x}' for name in sorted(index, key=index.get)]
    path = os.path.join(GEN, 'com', 'mobeta', 'android', 'dslv', 'R.java')
    with open(path, encoding='utf-8') as f:
        text = f.read()
    text = re.sub(r'(int\[\] DragSortListView = \{)[^}]*\}', r'\g<1>' + ', '.join(ids) + '}', text)
    for name, i in index.items():
        text = re.sub(rf'(int DragSortListView_{name} = )\d+;', rf'\g<1>{i};', text)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def main():
    res_dirs, packages = unpack_aars()
    ids = r_java_ids()
    write_public({**ids, **other_type_ids(['src/main/res'] + res_dirs)})
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST,
           '-I', FRAMEWORK, '-J', GEN, '-F', APK, '--output-text-symbols', TARGET,
           '-S', 'src/main/res', '-S', os.path.join(TARGET, 'aapt-public')]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    result = subprocess.run(cmd)
    if result.returncode != 0 or not os.path.exists(APK):
        sys.exit('aapt failed')
    linked = {}
    with open(os.path.join(TARGET, 'R.txt'), encoding='utf-8') as f:
        for line in f:
            parts = line.split()
            if parts[0] == 'int':
                linked[(parts[1], parts[2])] = int(parts[3], 16)
    wrong = [f'{c}.{n}: R.java 0x{v:08x}, aapt {linked.get((c, n), 0):#010x}'
             for (c, n), v in ids.items() if linked.get((c, n)) != v]
    if wrong:
        sys.exit('R.java ids differ from aapt:\n' + '\n'.join(wrong))
    os.remove(os.path.join(GEN, 'com', 'rarepebble', 'dietdiary', 'R.java'))
    order_dslv_styleable(linked)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={os.path.abspath(APK)}\n')
        # The manifest's text too, from which Robolectric registers its broadcast receivers.
        f.write(f'android_merged_manifest={os.path.abspath(MANIFEST)}\n')


if __name__ == '__main__':
    main()
