package org.nornelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void withoutCustomTabsTheLinkOpensInTheWebPageScreen() {
        assertTrue(WebPage.open(app, "https://example.org/a"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebPage.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.org/a", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void aCustomTabsProviderThatViewsTheLinkGetsIt() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName service = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service,
            new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        ComponentName viewer = new ComponentName("com.example.browser", "com.example.browser.View");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        packages.addIntentFilterForActivity(viewer, view);

        assertTrue(WebPage.open(app, "https://example.org/b"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.browser", started.getPackage());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/b", started.getDataString());
    }

    @Test public void linksThatAreNotPlainWebLinksAreRefused() {
        assertFalse(WebPage.open(app, "file:///sdcard/a.html"));
        assertFalse(WebPage.open(app, "https://user:secret@example.org/"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    private static ActivityController<WebPage> screen(String link) {
        return Robolectric.buildActivity(WebPage.class,
            new Intent(RuntimeEnvironment.getApplication(), WebPage.class).setData(Uri.parse(link)));
    }

    @Test public void theScreenClosesOnABadLink() {
        assertTrue(screen("intent://evil#Intent;end").setup().get().isFinishing());
    }

    @Test public void theScreenLoadsTheLinkAndBackWalksHistoryThenCloses() {
        WebPage page = screen("https://example.org/c").setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) layout.getChildAt(1);
        assertEquals("https://example.org/c", shadowOf(web).getLastLoadedUrl());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        shadowOf(web).setCanGoBack(true);
        assertTrue(page.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());

        shadowOf(web).setCanGoBack(false);
        assertTrue(page.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertTrue(page.isFinishing());
    }
}
