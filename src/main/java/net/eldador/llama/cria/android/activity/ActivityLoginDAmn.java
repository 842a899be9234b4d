/*
 * Runs an OAuth2 sign-in in a WebView and, once the redirect to URL_FINAL finishes loading,
 * exchanges the returned code for tokens on a background thread. onBind fixes the orientation,
 * configures the WebView and loads the authentication URL, after which the nested WebClient
 * inspects every finished page. On success the user name and chat token go into the bound service,
 * which is reset and initialised, optionally after storing the account, and the activity moves on
 * to ActivityNewChannel. A failed exchange shows a dialog offering to dismiss or to send a report
 * by email, while the Back key or a setup error returns to ActivityAccountList.
 */
package net.eldador.llama.cria.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvania.dAmn.util.ServerInfo;
import com.telvania.dAmn.util.auth.oauth2.OAuth2;

import java.util.concurrent.atomic.AtomicBoolean;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.util.Util;
import net.eldador.llama.cria.android.util.auth.oauth2.AccountData;
import net.eldador.llama.cria.android.util.auth.oauth2.OAuth2Android;

public final class ActivityLoginDAmn extends CriaActivity {
    /**
     * Redirect target built into the authentication URL; WebClient compares it with the
     * lower-cased address of each finished page, so it must stay lower case to match.
     */
    private static final String URL_FINAL = "http://127.0.0.1/";
    /**
     * Static, so one flag is shared by every instance in the process; while one token exchange
     * runs, any other exchange thread started for a repeated redirect page skips all its work.
     */
    private static final AtomicBoolean isRunningThread = new AtomicBoolean();

    private OAuth2Android oauth2;
    private WebView authView;
    /**
     * Read from the saveLogin extra; when true, the fetched account is stored before the service
     * is started.
     */
    private boolean saveLogin;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webscreen_oauth2);
        // Cleared on each create so that a flag left set by an earlier instance cannot block this
        // one's exchange.
        isRunningThread.set(false);
    }

    @Override
    public final void onBind() {
        super.onBind();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // This request replaces the portrait one just above, so NOSENSOR is the orientation that
        // stays in effect.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        try {
            // With no extras this throws, and the catch below sends the user back to the account
            // list.
            saveLogin = getIntent().getExtras().getBoolean("saveLogin");
            authView = (WebView) findViewById(R.id.WebView);
            authView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            authView.getSettings().setUserAgentString("dAmnMessenger");

            final WebClient authClient = new WebClient();
            authView.setWebViewClient(authClient);

            final WebSettings mWebSettings = authView.getSettings();
            // The WebView stores no passwords, and JavaScript is enabled for the sign-in pages it
            // loads.
            mWebSettings.setSavePassword(false);
            mWebSettings.setJavaScriptEnabled(true);

            oauth2 = new OAuth2Android();

            // The redirect is URL_FINAL, which is the page WebClient waits for before starting the
            // exchange.
            authView.loadUrl(OAuth2Android.getAuthenticationURL(URL_FINAL));

        } catch (final Exception e) {
            startActivity(new Intent(this, ActivityAccountList.class));
            finish();
        }
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back leaves for the account list and finishes this screen, and the key event is still
        // passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, ActivityAccountList.class));
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    private final class WebClient extends WebViewClient {
        public WebClient() {
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            // urlParts[0] is the address without the query.
            final String[] urlParts = url.split("\\?");

            // the query part carries the authorization code, so only the address is logged
            Log.i("CRIA-OAUTH2", urlParts[0]);

            // Pages at the join address are skipped; every other address is then compared with
            // URL_FINAL.
            if (!urlParts[0].equals("http://www.deviantart.com/join/oauth2")) {
                if (urlParts[0].toLowerCase().equals(
                        ActivityLoginDAmn.URL_FINAL)) {
                    // Disabling and hiding the view stops any interaction with it while the
                    // exchange runs.
                    authView.setEnabled(false);
                    authView.setVisibility(View.INVISIBLE);

                    // The "code" parameter of the query, or null when there is none, as on a
                    // refusal. For example, "?code=abc123&state=x" gives "abc123".
                    oauth2.setClientCode(Uri.parse(url).getQueryParameter("code"));

                    // get tokens and data
                    new Thread() {
                        @Override
                        public void run() {
                            // Atomic test-and-set: only the thread that flips false to true does
                            // the exchange, and any other returns at once without touching the
                            // service or the account store.
                            if (isRunningThread.compareAndSet(false, true)) {
                                try {
                                    // The three grants run in this order on this thread; an
                                    // exception from any one skips the rest and everything below,
                                    // going straight to the error dialog.
                                    oauth2.getGrant(OAuth2.GrantType.AUTH_CODE);
                                    oauth2.getGrant(OAuth2.GrantType.DAMN_TOKEN);
                                    oauth2.getGrant(OAuth2.GrantType.WHOAMI);

                                    Log.i("OAUTH2", oauth2.getLog());

                                    // The stored account keeps the user name, client code and
                                    // refresh token.
                                    if (saveLogin) {
                                        final AccountData account = new AccountData();

                                        account.setName(oauth2
                                                .getClientUserName());

                                        account.setClientCode(oauth2
                                                .getClientCode());

                                        account.setRefreshToken(oauth2
                                                .getClientRefreshToken());

                                        addAccount(account);
                                    }

                                    // The service is given the user name, chat token, server name
                                    // and server type, then its buffers are cleared before
                                    // initCria receives this app's package info.
                                    serviceCria.userName = oauth2
                                            .getClientUserName();
                                    serviceCria.authToken = oauth2
                                            .getDAmnAuthToken();
                                    serviceCria.serverName = "chat.deviantart.com";
                                    serviceCria.serverType = ServerInfo.Type.DAMN;

                                    serviceCria.deleteAllBuffers();

                                    // getPackageInfo can throw for an unknown package name, which
                                    // also lands in the error handling below.
                                    serviceCria.initCria(getPackageManager()
                                            .getPackageInfo(getPackageName(), 0));

                                    // On success the next screen opens and this one finishes,
                                    // straight from the worker thread.
                                    startActivity(new Intent(
                                            ActivityLoginDAmn.this,
                                            ActivityNewChannel.class));
                                    finish();
                                } catch (final Exception e) {
                                    e.printStackTrace();

                                    // The dialog must be built on the UI thread, so it is posted
                                    // there; a null exception message shows as "null" in the text.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Any error while building or showing the dialog is
                                            // swallowed without any message.
                                            try {
                                                final String message = e
                                                        .getMessage();

                                                new AlertDialog.Builder(
                                                        ActivityLoginDAmn.this)
                                                        .setTitle("Login Error")
                                                        .setMessage(
                                                                "If this is not you're first time receiving this error, please report the error.\n"
                                                                        + message)
                                                        .setCancelable(false)
                                                        .setNegativeButton(
                                                                "Dismiss",
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            final DialogInterface dialog,
                                                                            final int which) {
                                                                        finish();
                                                                        finish();
                                                                    }
                                                                })
                                                        .setNeutralButton(
                                                                "Report",
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            final DialogInterface dialog,
                                                                            final int which) {
                                                                        // Builds a plain-text send intent with a fixed
                                                                        // recipient and subject, and sends it through a
                                                                        // chooser so the user picks the mail app.
                                                                        final Intent intent = new Intent(
                                                                                Intent.ACTION_SEND);

                                                                        intent.setType("text/plain");

                                                                        intent.putExtra(
                                                                                Intent.EXTRA_EMAIL,
                                                                                new String[] { "bugs@mail.example" });

                                                                        intent.putExtra(
                                                                                Intent.EXTRA_SUBJECT,
                                                                                "OAuth2 Bug - dAmnMessenger");

                                                                        // With a user agent from the service, the report
                                                                        // holds it, the exception message and the full
                                                                        // OAuth2 log; otherwise an app line is put together
                                                                        // from the package version, OS release,
                                                                        // architecture, language, model, manufacturer and
                                                                        // brand, and the OAuth2 log is left out.
                                                                        if ((serviceCria != null)
                                                                                && (serviceCria
                                                                                        .getUserAgent() != null))
                                                                            intent.putExtra(
                                                                                    Intent.EXTRA_TEXT,
                                                                                    "\n\n* * * [APP DATA] * * *\n"
                                                                                            + serviceCria
                                                                                                    .getUserAgent()
                                                                                            + "\n* * * [/APP DATA] * * *\n\n* * * [BUG DATA] * * *\n"
                                                                                            + message
                                                                                            + "\n "
                                                                                            + oauth2.getLog()
                                                                                            + "\n* * * [/BUG DATA] * * *\n\n");
                                                                        else {
                                                                            // Stays "UNKNOWN" when the package lookup fails.
                                                                            String ver = "UNKNOWN";

                                                                            try {
                                                                                final PackageInfo pinfo = getPackageManager()
                                                                                        .getPackageInfo(
                                                                                                getPackageName(),
                                                                                                0);
                                                                                ver = pinfo.versionName;
                                                                            } catch (final Exception e) {
                                                                            }

                                                                            ;

                                                                            intent.putExtra(
                                                                                    Intent.EXTRA_TEXT,
                                                                                    "\n\n* * * [APP DATA] * * *\ndAmnMessenger/"
                                                                                            + ver
                                                                                            + " (Android "
                                                                                            + Build.VERSION.RELEASE
                                                                                            + "; "
                                                                                            + System.getProperty("os.arch")
                                                                                            + "; "
                                                                                            + System.getProperty("user.language")
                                                                                            + "; "
                                                                                            + Build.MODEL
                                                                                            + " by "
                                                                                            + Util.getManufacturer()
                                                                                            + " on "
                                                                                            + Build.BRAND
                                                                                            + "; "
                                                                                            + "dAmnMessenger-UNLICENSED)\n"
                                                                                            + "* * * [/APP DATA] * * *\n\n* * * [BUG DATA] * * *\n"
                                                                                            + message
                                                                                            + "\n"
                                                                                            + "* * * [/BUG DATA] * * *\n\n");
                                                                        }

                                                                        startActivity(Intent
                                                                                .createChooser(
                                                                                        intent,
                                                                                        "Send your bug report using"));

                                                                        finish();
                                                                        finish();
                                                                    }
                                                                })
                                                        .setOnCancelListener(
                                                                new DialogInterface.OnCancelListener() {
                                                                    @Override
                                                                    public void onCancel(
                                                                            final DialogInterface dialog) {
                                                                        finish();
                                                                        finish();
                                                                    }
                                                                }).show();
                                            } catch (final Exception e) {

                                            }
                                        }
                                    });
                                }

                                // Cleared after both success and failure, so a later redirect page
                                // can start a new exchange; on failure this happens before the
                                // user answers the dialog.
                                isRunningThread.set(false);
                            }
                        }
                    }.start();
                }
            }
            // Every finished page, matched or not, still reaches the base WebViewClient.
            super.onPageFinished(view, url);
        }
    }
}
