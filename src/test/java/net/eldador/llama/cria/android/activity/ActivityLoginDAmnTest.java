/*
 * Tests the OAuth2 login screen ActivityLoginDAmn. setUp binds the service, opens the screen with
 * saveLogin set and waits until its WebView has started loading the authorize URL. Each test then
 * hands the WebView client a finished page, as the WebView would report it after a redirect. The
 * tests check the outcome for an accepted code (an account is saved, the client logs on and the
 * chat screen opens) and for a refused code (an error dialog, with no client and no account).
 */
package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.telvania.dAmn.util.enumeration.ClientStatus;

import java.net.HttpURLConnection;
import java.net.URL;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.service.ServiceCria;
import net.eldador.llama.cria.android.util.auth.oauth2.OAuth2Android;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIns;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginDAmnTest {

    /**
     * The exact first URL the screen must load. It is also fetched directly, with credentials
     * added, to get a redirect that carries a code.
     */
    private static final String AUTHORIZE = "https://www.deviantart.com/oauth2/authorize?response_type=code"
            + "&client_id=YOUR_OAUTH2_CLIENT_ID&redirect_uri=http%3A%2F%2F127.0.0.1%2F";
    private ServiceCria service;
    private ActivityLoginDAmn activity;
    private WebView view;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        service = TestSupport.bindService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLoginDAmn.class).putExtra("saveLogin", true);
        activity = Robolectric.buildActivity(ActivityLoginDAmn.class, intent).setup().get();
        view = (WebView) activity.findViewById(R.id.WebView);
        // Tests start only after the first page load has been issued.
        TestSupport.waitFor(true, () -> shadowOf(view).getLastLoadedUrl() != null);
    }

    @After
    public void tearDown() {
        TestSupport.logout(service);
    }

    /** The page the WebView finishes on after the stand-in's authorize redirects it, as the WebView reports it. */
    private void finishPage(String url) {
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    @Test
    public void codeFromAuthorizeSavesAccountLogsInAndOpensChat() throws Exception {
        assertEquals(AUTHORIZE, shadowOf(view).getLastLoadedUrl());
        HttpURLConnection con = (HttpURLConnection) new URL(AUTHORIZE + "&username=TestUser&password=testpass").openConnection();
        // With redirects off, the redirect target stays readable in the Location header and is not
        // followed. Handing that target to onPageFinished copies what the WebView does once it
        // lands there.
        con.setInstanceFollowRedirects(false);
        finishPage(con.getHeaderField("Location"));
        // Login runs in the background. The wait ends once the service has a client and that
        // client reports LOGGED_ON.
        TestSupport.waitFor(true, () -> service.cria != null && service.cria.getStatus() == ClientStatus.LOGGED_ON);
        assertEquals(ActivityNewChannel.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("TestUser", service.userName);
        // Because saveLogin was true, the account is stored together with a refresh token.
        assertNotNull(activity.getAccount("TestUser").getRefreshToken());
    }

    @Test
    public void refusedCodeShowsLoginError() {
        // A code the server does not know makes the exchange fail, and the screen shows an error
        // dialog.
        finishPage("http://127.0.0.1/?code=bogus");
        TestSupport.waitFor(true, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login Error", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("authorization code is unknown"));
        // A refused code leaves the service without a client and stores no account.
        assertNull(service.cria);
        assertTrue(activity.getAccounts().isEmpty());
    }
}
