#!/usr/bin/env python3
"""Maven's initialize step: deps.txt's artifacts, unpacked on the class path; R, resources.ap_ and the
merged manifest for Robolectric (README)."""
import glob, os, re, shutil, subprocess, zipfile

T = os.path.abspath('target')
APP = 'com.ralmelin.qrtools'
DEPS = T + '/deps'


def fetch():
    deps = ''
    for line in open('deps.txt').read().split():
        g, a, v, kind, *scope = line.split(':') + ['compile']
        deps += (f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                 f'<type>{kind}</type><scope>{scope[0]}</scope><exclusions><exclusion><groupId>*</groupId>'
                 '<artifactId>*</artifactId></exclusion></exclusions></dependency>')
    os.makedirs(DEPS, exist_ok=True)
    open(DEPS + '/pom.xml', 'w').write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x'
                                       f'</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
    subprocess.run(['mvn', '-B', '-q', '-f', DEPS + '/pom.xml', 'dependency:copy-dependencies',
                    '-DoutputDirectory=' + DEPS + '/lib', '-Dmdep.useSubDirectoryPerScope=true'], check=True)


def unpack(jar, into):
    with zipfile.ZipFile(jar) as z:
        z.extractall(into, [n for n in z.namelist() if not n.endswith('/')])


def patch_res(res):
    """What aapt v1 can't read: <id name=...> and framework names newer than API 29."""
    for path in glob.glob(res + '/**/*.xml', recursive=True):
        lines = open(path, encoding='utf-8').read().replace('<id name=', '<item type="id" name=').splitlines()
        open(path, 'w', encoding='utf-8').write('\n'.join(
            l for l in lines if 'android:lStar' not in l and '@android:color/system_' not in l))


if not os.path.isdir(DEPS + '/lib'):
    fetch()
packages, children, res = [], '', []
for scope, classes in (('compile', T + '/classes'), ('test', T + '/test-classes')):
    for lib in sorted(glob.glob(f'{DEPS}/lib/{scope}/*')):
        if lib.endswith('.jar'):
            unpack(lib, classes)
            continue
        aar = f'{DEPS}/aar/{os.path.basename(lib)}'
        if not os.path.isdir(aar):
            unpack(lib, aar)
            for jar in glob.glob(aar + '/classes.jar') + glob.glob(aar + '/libs/*.jar'):
                unpack(jar, classes)
            patch_res(aar + '/res')
        manifest = open(aar + '/AndroidManifest.xml', encoding='utf-8').read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        app = re.search(r'<application[^>]*>(.*)</application>', manifest, re.S)
        children += app.group(1) if app else ''
        res += ['-S', aar + '/res'] if os.path.isdir(aar + '/res') else []
merged = open('src/main/AndroidManifest.xml', encoding='utf-8').read().replace(
    '</application>', children.replace('${applicationId}', APP) + '</application>')
if 'xmlns:tools' not in merged:
    merged = merged.replace('<manifest ', '<manifest xmlns:tools="http://schemas.android.com/tools" ', 1)
open(T + '/AndroidManifest.xml', 'w', encoding='utf-8').write(merged)
os.makedirs(T + '/aapt', exist_ok=True)
open(T + '/aapt/AndroidManifest.xml', 'w', encoding='utf-8').write(re.sub(r'android:dataExtractionRules="[^"]*"', '', merged))
gen = T + '/generated-sources/r'
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', T + '/aapt/AndroidManifest.xml',
                '-S', 'src/main/res', *res, '-I', '/usr/share/android-framework-res/framework-res.apk',
                '-F', T + '/resources.ap_', '-J', gen, '--extra-packages', ':'.join(sorted(set(packages) - {APP}))], check=True)
os.remove(f'{gen}/{APP.replace(".", "/")}/R.java')  # the app's own R is src/main/java's
os.makedirs(T + '/test-classes/com/android/tools', exist_ok=True)
open(T + '/test-classes/com/android/tools/test_config.properties', 'w').write(
    f'android_merged_manifest={T}/AndroidManifest.xml\nandroid_resource_apk={T}/resources.ap_\nandroid_custom_package={APP}\n')
