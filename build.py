#!/usr/bin/env python3
"""Maven's initialize step: fetches the artifacts of deps.txt without their transitive ones, unpacks
their classes into target/classes (test scope: target/test-classes), and runs aapt over src/main/res and
the AARs' res, giving the library R classes, resources.ap_ and the merged manifest that Robolectric reads."""
import glob, os, re, shutil, subprocess, zipfile

T = os.path.abspath('target')
APP = 'com.ralmelin.qrtools'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
DEPS = T + '/deps'


def fetch():
    entries = ''
    for line in open('deps.txt').read().split():
        g, a, v, kind, *scope = line.split(':')
        entries += (f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                    f'<type>{kind}</type><scope>{scope[0] if scope else "compile"}</scope>'
                    '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
                    '</dependency>\n')
    os.makedirs(DEPS, exist_ok=True)
    with open(DEPS + '/pom.xml', 'w') as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId>'
                f'<version>1</version><dependencies>{entries}</dependencies></project>')
    subprocess.run(['mvn', '-B', '-q', '-f', DEPS + '/pom.xml', 'dependency:copy-dependencies',
                    '-DoutputDirectory=' + DEPS + '/lib', '-Dmdep.useSubDirectoryPerScope=true'], check=True)


def unpack(jar, into):
    with zipfile.ZipFile(jar) as z:
        z.extractall(into, [n for n in z.namelist() if not n.endswith('/')])


def patch_res(src, dst):
    for path in glob.glob(src + '/**/*.xml', recursive=True):
        out = dst + path[len(src):]
        os.makedirs(os.path.dirname(out), exist_ok=True)
        lines = open(path, encoding='utf-8').read().replace('<id name=', '<item type="id" name=').splitlines()
        lines = [l for l in lines if 'android:lStar' not in l and '@android:color/system_' not in l]
        open(out, 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
    for path in glob.glob(src + '/**/*.*', recursive=True):
        if not path.endswith('.xml'):
            os.makedirs(os.path.dirname(dst + path[len(src):]), exist_ok=True)
            shutil.copy(path, dst + path[len(src):])


def main():
    if not os.path.isdir(DEPS + '/lib'):
        fetch()
    packages, children, res_dirs = [], '', []
    for scope, classes in (('compile', T + '/classes'), ('test', T + '/test-classes')):
        for lib in sorted(glob.glob(f'{DEPS}/lib/{scope}/*')):
            name = os.path.basename(lib)[:-4]
            if lib.endswith('.jar'):
                unpack(lib, classes)
                continue
            aar = f'{DEPS}/aar/{name}'
            if not os.path.isdir(aar):
                with zipfile.ZipFile(lib) as z:
                    z.extractall(aar)
                for jar in [aar + '/classes.jar'] + glob.glob(aar + '/libs/*.jar'):
                    if os.path.exists(jar):
                        unpack(jar, classes)
                if os.path.isdir(aar + '/res'):
                    patch_res(aar + '/res', aar + '/res-patched')
            manifest = open(aar + '/AndroidManifest.xml', encoding='utf-8').read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            app = re.search(r'<application[^>]*?(/>|>(.*)</application>)', manifest, re.S)
            children += (app.group(2) or '') if app else ''
            if os.path.isdir(aar + '/res-patched'):
                res_dirs += ['-S', aar + '/res-patched']
    manifest = open('src/main/AndroidManifest.xml', encoding='utf-8').read()
    merged = manifest.replace('</application>', children.replace('${applicationId}', APP) + '</application>')
    if 'xmlns:tools' not in merged:
        merged = merged.replace('<manifest ', '<manifest xmlns:tools="http://schemas.android.com/tools" ', 1)
    open(T + '/AndroidManifest.xml', 'w', encoding='utf-8').write(merged)
    os.makedirs(T + '/aapt', exist_ok=True)
    open(T + '/aapt/AndroidManifest.xml', 'w', encoding='utf-8').write(
        re.sub(r'\s+android:dataExtractionRules="[^"]*"', '', merged))
    gen = T + '/generated-sources/r'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
                    '-M', T + '/aapt/AndroidManifest.xml', '-S', 'src/main/res', *res_dirs, '-I', FRAMEWORK,
                    '-F', T + '/resources.ap_', '-J', gen,
                    '--extra-packages', ':'.join(sorted(set(packages) - {APP}))], check=True)
    os.remove(gen + '/' + APP.replace('.', '/') + '/R.java')  # src/main/java holds the app's own R
    os.makedirs(T + '/test-classes/com/android/tools', exist_ok=True)
    with open(T + '/test-classes/com/android/tools/test_config.properties', 'w') as f:
        f.write(f'android_merged_manifest={T}/AndroidManifest.xml\nandroid_resource_apk={T}/resources.ap_\n'
                f'android_custom_package={APP}\n')


main()
