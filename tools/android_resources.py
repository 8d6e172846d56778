#!/usr/bin/env python3
"""Puts the AARs on the class path and links the app's resources with Debian's aapt.

Run by the build (antrun, generate-sources) as: android_resources.py <basedir> <buildDir>.
- unzips each AAR that dependency:copy-dependencies put in <buildDir>/aars, and its classes.jar
  and libs/*.jar into <buildDir>/classes;
- copies each AAR's res, rewriting what aapt 1 can't read (<id name=".."/>, android:lStar);
- links src/main/res with them into <buildDir>/resources.ap_ and writes the R classes of the
  libraries into <buildDir>/generated-sources/aapt (the committed R.java files stay);
- writes Robolectric's test_config.properties.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

base, build = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
classes = os.path.join(build, 'classes')
unpacked = os.path.join(build, 'aar')
gen = os.path.join(build, 'generated-sources', 'aapt')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
COMMITTED_R = ['ai/elbedor/app/R.java', 'androidx/customview/R.java', 'com/pedro/library/R.java']

for d in (unpacked, gen):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
os.makedirs(classes, exist_ok=True)

res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(build, 'aars', '*.aar'))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
        for jar in jars:
            with zipfile.ZipFile(io.BytesIO(z.read(jar))) as j:
                for entry in j.namelist():
                    if entry == 'META-INF/MANIFEST.MF' or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA)$', entry):
                        continue
                    j.extract(entry, classes)
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if res:
            target = os.path.join(unpacked, name)
            for n in res:
                z.extract(n, target)
            res_dirs.append(os.path.join(target, 'res'))
        rtxt = z.read('R.txt').decode() if 'R.txt' in z.namelist() else ''
        manifest = z.read('AndroidManifest.xml').decode() if 'AndroidManifest.xml' in z.namelist() else ''
        m = re.search(r'package="([^"]+)"', manifest)
        if m and rtxt.strip():
            packages.append(m.group(1))

for res in res_dirs:
    for xml in glob.glob(os.path.join(res, 'values*', '*.xml')) + glob.glob(os.path.join(res, '*', '*.xml')):
        text = open(xml, encoding='utf-8').read()
        fixed = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = '\n'.join(l for l in fixed.split('\n') if 'android:lStar' not in l)
        if fixed != text:
            open(xml, 'w', encoding='utf-8').write(fixed)

# Debian's framework-res is API 29: aapt links a copy of the manifest without the attributes
# it doesn't know yet; Robolectric reads the manifest itself.
manifest = open(os.path.join(base, 'src/main/AndroidManifest.xml'), encoding='utf-8').read()
manifest = re.sub(r'\s+android:(dataExtractionRules|foregroundServiceType)="[^"]*"', '', manifest)
linked_manifest = os.path.join(build, 'aapt-manifest', 'AndroidManifest.xml')
os.makedirs(os.path.dirname(linked_manifest), exist_ok=True)
open(linked_manifest, 'w', encoding='utf-8').write(manifest)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', linked_manifest, '-S', os.path.join(base, 'src/main/res')]
for res in res_dirs:
    cmd += ['-S', res]
cmd += ['-I', FRAMEWORK, '-J', gen, '-F', os.path.join(build, 'resources.ap_')]
extra = sorted(set(p for p in packages if p != 'ai.elbedor.app'))
if extra:
    cmd += ['--extra-packages', ':'.join(extra)]
subprocess.run(cmd, check=True)
for r in COMMITTED_R:
    p = os.path.join(gen, r)
    if os.path.exists(p):
        os.remove(p)

config = os.path.join(build, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_resource_apk=%s\n' % os.path.join(build, 'resources.ap_'))
    f.write('android_merged_manifest=%s\n' % os.path.join(base, 'src/main/AndroidManifest.xml'))
    f.write('android_custom_package=ai.elbedor.app\n')
