/*
 * Robolectric tests that load the app's packaged resources and manifest and check them against
 * each other. They cover several things: every generated resource id maps back to its type and
 * entry name, and the manifest points at the expected label, icon, splash theme and network
 * security config. They also check that the login layout, preference arrays and bookmarks are
 * consistent, and that format strings fill their placeholders. Each test only reads through the
 * shared Resources, so no test depends on another having run first.
 */
package com.bratevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit builds a fresh instance for each test method, so these are looked up again per test
     * inside the environment Robolectric prepared.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();

    @Test
    public void everyFieldOfRResolvesToItsTypeAndName() throws Exception {
        int count = 0;
        // Walks every nested resource class of R (string, id, style and so on); getInt(null) works
        // because R's fields are static ints.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                // Style names with dots are exposed in R with underscores, so
                // Theme.App.SplashScreen is the field Theme_App_SplashScreen and is mapped back
                // before comparing.
                String name = type == R.style.class ? field.getName().replace('_', '.') : field.getName();
                assertEquals(name, res.getResourceEntryName(id));
                count++;
            }
        }
        // Total of declared fields across all resource classes; adding or removing any resource
        // changes it, and this number must change with it.
        assertEquals(408, count);
    }

    @Test
    public void manifestStartsTheAppWithItsLabelIconThemeAndSplash() {
        ApplicationInfo info = app.getApplicationInfo();
        assertEquals("com.bratevia.app", app.getPackageName());
        assertEquals(res.getString(R.string.app_name), info.loadLabel(app.getPackageManager()).toString());
        assertEquals(R.mipmap.ic_launcher, info.icon);
        assertEquals(R.style.Theme_App_SplashScreen, info.theme);
        // Resolves the two splash attributes from the application theme; index 0 and 1 follow the
        // order of this array, and the default 0 is returned when the theme lacks an attribute.
        TypedArray splash = app.obtainStyledAttributes(info.theme, new int[] {
            android.R.attr.windowSplashScreenBackground, android.R.attr.windowSplashScreenAnimatedIcon});
        assertEquals(res.getColor(R.color.cdv_splashscreen_background, null), splash.getColor(0, 0));
        assertEquals(R.drawable.ic_cdv_splashscreen, splash.getResourceId(1, 0));
        // Returns the TypedArray to the framework's pool once both values are read.
        splash.recycle();
    }

    @Test
    public void httpAuthenticationFormHasBothFieldsAndHidesThePassword() {
        View form = LayoutInflater.from(app).inflate(R.layout.http_authentication, null);
        EditText username = form.findViewById(R.id.username_edit);
        EditText password = form.findViewById(R.id.password_edit);
        assertEquals(res.getString(R.string.username), username.getHint().toString());
        assertEquals(res.getString(R.string.password), password.getHint().toString());
        // Masking with TYPE_MASK_VARIATION drops the class and flag bits, so a textPassword field
        // matches however its other input flags are set.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
            password.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertNotEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
            username.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void choicesPairWithValuesAndDefaultsAreAmongThem() {
        // Each row pairs the displayed choices array with its stored values array; a list
        // preference maps them by index, so lengths must agree.
        int[][] pairs = {
            {R.array.pref_content_plugins_choices, R.array.pref_content_plugins_values},
            {R.array.pref_data_preload_choices, R.array.pref_data_preload_values},
            {R.array.pref_default_text_encoding_choices, R.array.pref_default_text_encoding_values},
            {R.array.pref_default_zoom_choices, R.array.pref_default_zoom_values},
            {R.array.pref_development_ua_choices, R.array.pref_development_ua_values},
            {R.array.pref_homepage_choices, R.array.pref_homepage_values},
            {R.array.pref_link_prefetch_choices, R.array.pref_link_prefetch_values},
        };
        for (int[] pair : pairs) {
            assertEquals(res.getStringArray(pair[0]).length, res.getStringArray(pair[1]).length);
        }
        List<String> preload = Arrays.asList(res.getStringArray(R.array.pref_data_preload_values));
        assertTrue(preload.contains(res.getString(R.string.pref_data_preload_default_value)));
        assertTrue(preload.contains(res.getString(R.string.pref_data_preload_value_never)));
        List<String> prefetch = Arrays.asList(res.getStringArray(R.array.pref_link_prefetch_values));
        assertTrue(prefetch.contains(res.getString(R.string.pref_link_prefetch_default_value)));
        assertTrue(Arrays.asList(res.getStringArray(R.array.pref_default_text_encoding_values))
            .contains(res.getString(R.string.pref_default_text_encoding_default)));
        // Bookmarks are stored flat as alternating title and URL, so the length is even and every
        // odd index holds an https URL.
        String[] bookmarks = res.getStringArray(R.array.bookmarks);
        assertEquals(0, bookmarks.length % 2);
        for (int i = 0; i < bookmarks.length; i += 2) {
            assertTrue(bookmarks[i + 1].startsWith("https://"));
        }
    }

    @Test
    public void securityConfigTrustsMyCaBesideTheSystem() throws Exception {
        XmlResourceParser parser = res.getXml(R.xml.network_security_config);
        int anchors = 0;
        // Steps through the compiled XML event by event; each certificates start tag is one trust
        // anchor.
        for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlResourceParser.START_TAG && parser.getName().equals("certificates")) {
                anchors++;
                // Yields 0 when src is a plain string such as "system" rather than a resource
                // reference, which picks the branch below.
                int src = parser.getAttributeResourceValue(null, "src", 0);
                if (src != 0) {
                    assertEquals(R.raw.my_ca, src);
                } else {
                    assertEquals("system", parser.getAttributeValue(null, "src"));
                }
            }
        }
        // Exactly two anchors are expected: the bundled CA and the system store.
        assertEquals(2, anchors);
        assertEquals(R.xml.network_security_config, app.getApplicationInfo().networkSecurityConfigRes);
        try (InputStream in = res.openRawResource(R.raw.my_ca)) {
            X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            // getBasicConstraints returns -1 for a non-CA certificate and the path length limit
            // otherwise, so a value of 0 or more means the CA flag is set.
            assertTrue(ca.getBasicConstraints() >= 0);
        }
    }

    @Test
    public void formatStringsTakeTheirArguments() {
        // getString with arguments runs String.format on the resource, so the placeholder is
        // replaced with the host or count.
        assertEquals("Sign in to example.com", res.getString(R.string.sign_in_to, "example.com"));
        assertEquals("3 bookmarks", res.getString(R.string.contextheader_folder_bookmarkcount, 3));
    }
}
