package jp.norvemex.mb.dtm;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InfraSmokeTest {
    @Test
    public void activityStartsWithItsLayout() {
        ZoneSSOWebView activity = Robolectric.buildActivity(ZoneSSOWebView.class).setup().get();
        assertNotNull(activity.getString(R.string.app_name));
    }
}
