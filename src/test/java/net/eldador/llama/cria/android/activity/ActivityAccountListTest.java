/*
 * Tests the account list screen under Robolectric. Accounts are saved through the activity's own
 * addAccount before setup, then the ListView rows, item taps, context menu and options menu are
 * driven through shadows. setUp starts StandIns and binds ServiceCria without logging in; a tap
 * logs in through OAuth2 with the saved refresh token. refreshToken gets a token the server will
 * accept by calling the authorize URL with credentials and trading the code from the redirect.
 */
package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.telvania.dAmn.util.auth.oauth2.OAuth2;
import com.telvania.dAmn.util.enumeration.ClientStatus;

import java.net.HttpURLConnection;
import java.net.URL;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.service.ServiceCria;
import net.eldador.llama.cria.android.util.auth.oauth2.AccountData;
import net.eldador.llama.cria.android.util.auth.oauth2.OAuth2Android;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ActivityAccountListTest {

    private ServiceCria service;
    private ActivityController<ActivityAccountList> controller;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        service = TestSupport.bindService();
        controller = Robolectric.buildActivity(ActivityAccountList.class);
    }

    @After
    public void tearDown() {
        TestSupport.logout(service);
    }

    /** Saves the accounts with the screen's own addAccount, then opens it. */
    private ActivityAccountList open(String... accounts) {
        // Arguments come as name and refresh-token pairs, so an odd count would index past the
        // end.
        for (int i = 0; i < accounts.length; i += 2) {
            AccountData account = new AccountData();
            account.setName(accounts[i]);
            account.setClientCode("code");
            account.setRefreshToken(accounts[i + 1]);
            // controller.get() gives the activity before setup runs its lifecycle, so the accounts
            // are stored before the screen loads them.
            controller.get().addAccount(account);
        }
        ActivityAccountList activity = controller.setup().get();
        list = (ListView) activity.findViewById(R.id.list);
        // The list fills asynchronously, so rows are awaited before any test reads them.
        TestSupport.waitFor(true, () -> list.getChildCount() > 0);
        return activity;
    }

    private String row(int position) {
        // Builds the row view from the adapter and reads its text, which also covers positions
        // that have no child on screen.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /** A refresh token from the stand-in's OAuth2 flow: authorize as TestUser, trade the code. */
    private static String refreshToken() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(OAuth2Android.getAuthenticationURL("http://127.0.0.1/")
                + "&username=TestUser&password=testpass").openConnection();
        // Redirects are not followed, so the Location header can be read; the code is everything
        // after "code=".
        con.setInstanceFollowRedirects(false);
        OAuth2Android oauth2 = new OAuth2Android();
        oauth2.setClientCode(con.getHeaderField("Location").split("code=")[1]);
        oauth2.getGrant(OAuth2.GrantType.AUTH_CODE);
        return oauth2.getClientRefreshToken();
    }

    @Test
    public void listsSavedAccountsByWholeNameUnderHeader() {
        open("carl", "r1", "bob", "r2", "Amy", "r3");
        // A header at position 0 and then the three accounts sorted by name.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Accounts", row(0));
        assertEquals("Amy", row(1));
        assertEquals("bob", row(2));
        assertEquals("carl", row(3));
    }

    @Test
    public void tapLogsInThroughOAuth2AndOpensChat() throws Exception {
        String token = refreshToken();
        ActivityAccountList activity = open("TestUser", token);
        // Position 1 is the first account, after the header.
        shadowOf(list).performItemClick(1);
        TestSupport.waitFor(true, () -> activity.isFinishing());
        assertEquals(ActivityNewChannel.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("TestUser", service.userName);
        TestSupport.waitFor(true, () -> service.cria.getStatus() == ClientStatus.LOGGED_ON);
        // the traded refresh token was saved in place of the used one
        assertNotEquals(token, activity.getAccount("TestUser").getRefreshToken());
    }

    @Test
    public void refusedRefreshTokenExpiresAccount() {
        ActivityAccountList activity = open("amy", "bogus", "bob", "r2");
        // with no way to the server the account is kept
        System.setProperty("https.proxyHost", "localhost");
        // An https proxy at localhost port 1 makes the connection fail; the properties are cleared
        // in finally so that the second tap reaches the server.
        System.setProperty("https.proxyPort", "1");
        try {
            shadowOf(list).performItemClick(1);
            // The tap shows a progress dialog; once it closes, the attempt has ended.
            TestSupport.waitFor(true, () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        // Still header, amy and bob, and no toast was shown.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        // This time the server refuses the "bogus" token, so the account is removed and a toast
        // asks for a new OAuth2 login.
        TestSupport.waitFor(true, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Account 'amy' expired.  Relogin through OAuth2.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getAccount("amy"));
        assertEquals(2, list.getAdapter().getCount());
        // No client is left in the service after the refused login.
        assertNull(service.cria);
    }

    @Test
    public void longPressRemovesAccount() {
        ActivityAccountList activity = open("amy", "r1", "bob", "r2");
        // what a long-press on the row does: the context menu, then its Remove item
        assertTrue(list.showContextMenuForChild(list.getChildAt(2)));
        // Child 2 is bob's row, after the header and amy.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.waitFor(true, () -> list.getAdapter().getCount() == 2);
        assertNull(activity.getAccount("bob"));
        assertEquals("amy", row(1));
    }

    @Test
    public void menuAddOpensLogin() {
        ActivityAccountList activity = open();
        // The Add item opens the login screen with saveLogin set and finishes this screen.
        shadowOf(activity).clickMenuItem(R.id.menuAccountAdd);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLoginDAmn.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("saveLogin", false));
        assertTrue(activity.isFinishing());
    }
}
