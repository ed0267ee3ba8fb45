/*
 * Builds the privacy policy activity and checks that its WebView loads the policy link with
 * JavaScript on, that the progress bar stays visible until the activity's WebViewClient reports
 * the page finished, and that the back icon closes the activity.
 */
package allavio.videoringtone.incomingcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import allavio.videoringtone.incomingcall.activity.ALLAVIO_PrivacyPolicyActivity;

/** The privacy policy page loads its link in the WebView. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Test
    public void pageLoadsLinkAndHidesProgressWhenLoaded() {
        ALLAVIO_PrivacyPolicyActivity page = Robolectric.buildActivity(ALLAVIO_PrivacyPolicyActivity.class).setup().get();
        WebView web = page.findViewById(R.id.wv_privacy_policy);
        View progress = page.findViewById(R.id.progress_bar);

        // The shadow records the last URL passed to the WebView, with no network access.
        assertEquals("https://docs.example/privacy-policy", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The engine reports the page done to the client the activity set.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Only the client's onPageFinished call hides the bar.
        assertEquals(View.GONE, progress.getVisibility());

        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }
}
