"""Stand-in server service: the app's new APK for DownloadService (https://upgrade.example/apk/wukongzhujiao.apk,
not the real host; any other name is a 404). The APK is built at start with Debian's aapt from a bare manifest (package
com.briveno.wukongzhujiao, versionCode VERSION_CODE), so no binary is kept."""
import os, subprocess, tempfile
from server import route, reply

VERSION_CODE = 2
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = ('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.briveno.wukongzhujiao"'
            ' android:versionCode="%d" android:versionName="%d.0"><application /></manifest>')


def build():
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, 'AndroidManifest.xml'), 'w') as f:
            f.write(MANIFEST % (VERSION_CODE, VERSION_CODE))
        apk = os.path.join(d, 'app.apk')
        subprocess.run(['aapt', 'package', '-f', '-M', os.path.join(d, 'AndroidManifest.xml'), '-I', FRAMEWORK,
                        '-F', apk], check=True, stdout=subprocess.DEVNULL)
        return open(apk, 'rb').read()


APK = build()


@route('GET', r'upgrade\.example', r'/apk/wukongzhujiao\.apk')
def apk(req):
    return reply(200, APK, 'application/vnd.android.package-archive')
