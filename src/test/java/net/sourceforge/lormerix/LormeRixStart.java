package net.sourceforge.lormerix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import net.sourceforge.lormerix.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app on a folder of photos, as a user would from the launcher (or
 * another app's "open with" on one photo), then shows its screen. Not a test; run it as
 *   mvn -q test -Dtest=LormeRixStart -Dsurefire.failIfNoSpecifiedTests=false -Dphotos=FOLDER
 *       [-Dactivity=SelectionTagger -Dfile=PHOTO] [-Dsteps="tap:File;tap:Select all;back"]
 *       [-Dshot=/tmp/screen.png] [-Dqualifiers=+land] [-Dsdcard=FOLDER]
 * Steps (";"-separated): tap:TEXT, long:TEXT, type:TEXT, back, wait. The screen's texts are
 * printed at the start and after each step; with shot, its picture is taken at the end (and
 * after step N as NAME-N.png). The screen is a phone's, 411 x 891 dp; qualifiers change it.
 * With sdcard, the phone has a removable SD card on that folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LormeRixStart {

    @Test
    public void start() throws Exception {
        String photos = System.getProperty("photos");
        if (photos == null || !new File(photos).isDirectory()) {
            throw new IllegalArgumentException("-Dphotos=FOLDER: a folder of photos");
        }
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        Host host = new Host(new File(photos).getAbsoluteFile());
        if (System.getProperty("sdcard") != null) {
            host.sdCard(new File(System.getProperty("sdcard")).getAbsoluteFile());
        }
        String name = System.getProperty("activity", "LormeRix");
        Class<? extends Activity> cls = Class.forName("net.sourceforge.lormerix." + name).asSubclass(Activity.class);
        Intent intent = null;
        if (System.getProperty("file") != null) {
            File f = new File(System.getProperty("file")).getAbsoluteFile();
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), Utils.getMimeByExt(Utils.getFileExt(f.getName())));
        }
        host.start(cls, intent);
        System.out.println(host.screen());
        String shot = System.getProperty("shot");
        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.split(";")) {
            if (step.isBlank()) {
                continue;
            }
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            switch (step.contains(":") ? step.substring(0, step.indexOf(':')).trim() : step.trim()) {
            case "tap":
                host.tap(arg);
                break;
            case "long":
                host.longTap(arg);
                break;
            case "type":
                host.type(arg);
                break;
            case "back":
                host.back();
                break;
            case "wait":
                host.settle();
                break;
            default:
                throw new IllegalArgumentException("step? " + step);
            }
            n++;
            System.out.println("-- after " + step + "\n" + host.screen());
            if (shot != null) {
                host.shot(new File(shot.replaceAll("\\.png$", "") + "-" + n + ".png"));
            }
        }
        for (String sent : host.started.stream().map(Intent::toString).toArray(String[]::new)) {
            System.out.println("-- sent to another app: " + sent);
        }
        if (shot != null) {
            host.shot(new File(shot));
            System.out.println("-- picture: " + shot);
        }
    }
}
