/*
 * Starts ExampleActivity under Robolectric with the web URL from the brtm.webUrl system property.
 * It pumps the main looper until the activity reports its documents shown or 15 seconds pass. It
 * then prints the activity's log lines and drives the activity through pause, stop and destroy.
 */
package com.baijiayun.brtm.example;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the example Activity under Robolectric against the servers at -Dbrtm.webUrl and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() throws InterruptedException {
        Intent intent = new Intent().putExtra("webUrl", System.getProperty("brtm.webUrl"));
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        // Main-thread work posted by the SDK runs only when the looper is idled here, so the loop
        // idles and sleeps in turns; documentsShown is checked before each pass.
        for (long end = System.currentTimeMillis() + 15000; !controller.get().documentsShown && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) System.out.println(item.msg);
        controller.pause().stop().destroy();
    }
}
