/*
 * Checks that the app's launch intent resolves to MainActivity and that, once the user is signed
 * in, that activity lists a mail already waiting on the GreenMail server and shows the Inbox
 * title. Each test resets the app and starts a fresh mail server first, and stops the server
 * afterwards, so nothing carries over between tests.
 */
package com.pelverel.email2018.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.mail.emailapp.emaillite.R;
import com.pelverel.email2018.TestMail;
import com.pelverel.email2018.TestUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestMail mail;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetApp();
        mail = new TestMail().start();
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    @Test
    public void launcherShowsTheMailListOfTheInbox() throws Exception {
        // The mail is sent before sign-in and launch, so it is already in the server's inbox when
        // the activity first loads the folder.
        GreenMailUtil.sendTextEmail(TestMail.USER, TestMail.OTHER, "Hello there", "First mail", mail.greenMail.getSmtp().getServerSetup());
        TestUtil.signIn();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The list fills asynchronously, so the test polls until some visible text ends with the
        // subject instead of asserting once.
        TestUtil.idleUntil(() -> TestUtil.visibleTexts(list).stream().anyMatch(t -> t.endsWith(": Hello there")));
        assertTrue(TestUtil.visibleTexts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.endsWith(": Inbox")));
    }
}
