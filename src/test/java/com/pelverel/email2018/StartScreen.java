/*
 * Robolectric run that starts the app against a local GreenMail server. TestMail.start comes
 * first, deliver fills the user's inbox, TestUtil.signIn signs in, and the launcher activity is
 * built and resumed. The test then waits up to 15 seconds for the mail list to show rows, saves a
 * PNG and prints the visible texts to stderr. The finally block stops the mail server even when a
 * step throws.
 */
package com.pelverel.email2018;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.mail.emailapp.emaillite.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Start the app" (the host's part only): GreenMail on loopback with one user (plus the .eml files of -Dmail=DIR in
 * its inbox, or a few sample mails), a sign-in through DataManager.signInManually as a login screen would, that account
 * made current, then the manifest's MAIN/LAUNCHER activity. Writes a PNG of the screen and prints the visible texts.
 * Not picked up by a plain `mvn test` (no Test suffix): mvn -q test -Dtest=StartScreen [-Dmail=DIR] [-Dscreen=out.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        TestMail mail = new TestMail().start();
        try {
            deliver(mail);
            TestUtil.signIn();

            Context ctx = RuntimeEnvironment.getApplication();
            // Looking up the launcher through the package manager makes the test follow the
            // manifest instead of naming an activity class.
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, postCreate, resume and visible.
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            long end = System.currentTimeMillis() + 15_000;
            // recycler_view is looked up once; the loop ends at the 15-second deadline or as soon
            // as the list has a child view.
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            while (System.currentTimeMillis() < end && (list == null || list.getChildCount() == 0)) {
                // Calls TestUtil.idleUntil with an always-true condition, then sleeps 100 ms
                // before the list is checked again.
                TestUtil.idleUntil(() -> true);
                Thread.sleep(100);
            }
            // -Dscreen overrides the output file; the default target/screen.png is relative to the
            // working directory.
            File png = new File(System.getProperty("screen", "target/screen.png"));
            TestUtil.capture(activity, png);
            StringBuilder sb = new StringBuilder("Started " + cls.getName() + " as " + TestMail.USER + " -> " + png.getAbsolutePath() + "\n");
            for (String t : TestUtil.visibleTexts(activity.getWindow().getDecorView())) sb.append("  ").append(t).append('\n');
            System.err.print(sb);
        } finally {
            mail.stop();
        }
    }

    private static void deliver(TestMail mail) throws Exception {
        String dir = System.getProperty("mail");
        // A missing or unreadable directory makes listFiles return null, and the samples are sent
        // instead. An existing directory with no .eml files delivers nothing and skips the
        // samples.
        File[] files = dir == null ? null : new File(dir).listFiles((d, n) -> n.endsWith(".eml"));
        if (files != null) {
            for (File f : files) {
                try (InputStream in = new FileInputStream(f)) {
                    // Each file is parsed as a MIME message and placed straight into the user's
                    // mailbox, without going through SMTP.
                    mail.greenMail.getManagers().getUserManager().getUser(TestMail.USER).deliver(GreenMailUtil.newMimeMessage(in));
                }
            }
            return;
        }
        String[][] samples = {{"Welcome", "Your new mailbox is ready."}, {"Meeting at 10", "See you in the small room."},
                {"Your invoice", "The invoice for March is attached."}};
        for (String[] s : samples) {
            // Each sample goes over GreenMail's SMTP server, sent to TestMail.USER with
            // TestMail.OTHER as the other address.
            GreenMailUtil.sendTextEmail(TestMail.USER, TestMail.OTHER, s[0], s[1], mail.greenMail.getSmtp().getServerSetup());
        }
        // Waits up to 5000 ms for all three samples to arrive, so the inbox is filled before the
        // sign-in.
        mail.greenMail.waitForIncomingEmail(5000, samples.length);
    }
}
