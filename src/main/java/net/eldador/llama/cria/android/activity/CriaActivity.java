package net.eldador.llama.cria.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telvania.dAmn.util.Channel;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Scanner;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.util.Util;
import net.eldador.llama.cria.android.util.auth.oauth2.AccountData;
import net.eldador.llama.cria.android.util.licensing.LicenseType;

/**
 * Base for screens with the shared action bar, an optional options menu and an ad banner. It also
 * owns the private accounts file, which stores three lines per account: name, client code, refresh
 * token.
 */
public class
    CriaActivity
        extends CriaActivityBase
{

    /** Dialog type. */
    protected static final int DIALOG_JOINROOM = 0;
    /** Dialog type. */
    protected static final int DIALOG_PARTROOM = 1;
    /** Dialog type. */
    protected static final int DIALOG_FEEDBACK = 2;
    /** Dialog type. */
    protected static final int DIALOG_USERLIST = 3;
    /** Dialog type. */
    protected static final int DIALOG_TABUSERS = 4;
    /** Dialog type. */
    protected static final int DIALOG_EDIT_TITLE = 5;
    /** Dialog type. */
    protected static final int DIALOG_EDIT_TOPIC = 6;
    /** Dialog type. */
    protected static final int DIALOG_REMOVE_ACCOUNT = 7;
    /** Accounts file name. */
    protected static final String
        FILE_ACCOUNTS = "accounts";
    /** Action bar. */
    protected ActionBar
        actionBar;
    /** Menu ID. */
    protected int
        menuID;
    /** Ads. */
    protected AdView
        adView;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.w(getClass().getName(), "Default onCreate() called");
        // The plain onCreate keeps the title bar and passes menu ID -1, so onCreateOptionsMenu
        // falls back to the superclass menu.
        onCreate(savedInstanceState, true, -1, -1);
    }

    /**
     * <b>Don't call me.</b><br/>
     * Configures the activity settings.
     *
     * @param savedInstanceState
     *  Saved instance state.
     * @param hasTitleBar
     *  Whether we use the activity hosted title bar or kill it.
     * @param subTitleID
     *  Unused.
     * @param menuID
     *  Define a menu.
     */
    public void onCreate(Bundle savedInstanceState,
                         boolean hasTitleBar,
                         int subTitleID,
                         int menuID)
    {
        super.onCreate(savedInstanceState);
        // Sets the custom title bar style.
        if (hasTitleBar) {
            // The action bar is only fetched when hasTitleBar is true; otherwise actionBar stays
            // null.
            this.actionBar = getSupportActionBar();
            this.actionBar.setIcon(R.drawable.icon_actionbar);
            this.actionBar.setTitle("dAmn");
        }
        // Assigns the cached menu ID.
        this.menuID = menuID;
        // Sets the ad variable.
        adView =(AdView) this.findViewById(R.id.adBanner);
        this.isVisible = true;
    }

    /** {@inheritDoc} */
    @Override
    public void onPause()
    {
        // The banner is paused before the superclass pauses and resumed after it resumes. It is
        // null when the layout has no banner.
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume()
    {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy()
    {
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * <b>Don't call me.</b><br/>
     * Sets the listeners.
     */
    @Override
    public void onBind()
    {
        super.onBind();
        // Ads wait for the bound service because loadAds asks serviceCria whether this install is
        // free.
        loadAds();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean ret;
        /*
         * Builds a menu based on the cached base ID.
         * If there is no menu ID, default to onCreateOptionsMenu().
         */
        if (this.menuID != -1) {
            // A menuID of -1 means this screen defines no menu of its own.
            this.getSupportMenuInflater().inflate(this.menuID, menu);
            ret = true;
        } else {
            ret = super.onCreateOptionsMenu(menu);
        }
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        // Every matched item returns true. Anything else shows a toast and then defers to the
        // superclass.
        if (item.getItemId() == R.id.menuOptions)
        {
            startActivity(new Intent(
                    this,
                    ActivityOptions.class
                ));
        }
        else if (item.getItemId() == R.id.menuDevMsg)
        {
            startActivity(new Intent(
                    this,
                    ActivityDevMsg.class
                ));
        }
        else if (item.getItemId() == R.id.menuLogout) {
            // Calls the method to logout.
            this.logout();
            // Finishes the activity.
            this.finish();
        } else if (item.getItemId() == R.id.menuRate) {
            Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        } else if (item.getItemId() == R.id.menuContact) {
            // Intent that handles the E-Mail user request.
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "User Feedback - dAmnMessenger");
            // Sets a default message.
            String userAgent = (this.serviceCria != null)
                    && (this.serviceCria.getUserAgent() != null)
                    ? this.serviceCria.getUserAgent()
                    : null;
            // The service's user agent is used only when the service is bound and has one.
            // Otherwise an equivalent string is built locally.
            if (userAgent != null) {
                i.putExtra(Intent.EXTRA_TEXT, "\n" +
                        "\n" +
                        "* * * [APP DATA] * * *\n" +
                        this.serviceCria.getUserAgent() + "\n" +
                        "* * * [/APP DATA] * * *\n\n");
            } else {
                // "UNKNOWN" stays if the package lookup throws. The exception is swallowed so the
                // mail still opens.
                String appVersion = "UNKNOWN";
                // Sets the application version.
                try {
                    PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                    appVersion = pinfo.versionName;
                } catch (Exception e) {}
                // Sets the user agent and settings.
                i.putExtra(Intent.EXTRA_TEXT, "\n\n" +
                        // App Info
                        "* * * [APP DATA] * * *\n" +
                        // User agent
                        "dAmnMessenger/" + appVersion + " (" +
                        // Android
                        "Android " + Build.VERSION.RELEASE + "; " +
                        // Architecture
                        System.getProperty("os.arch") + "; " +
                        // Locale
                        System.getProperty("user.language") + "; " +
                        // Hardware
                            // Hardware Model & Manufacturer
                        Build.MODEL + " by " + Util.getManufacturer() + " on " + Build.BRAND + "; " +
                        // Application info
                        "dAmnMessenger-" + "UNLICENSED" + ")" + "\n" +
                        // End Application info
                        "* * * [/APP DATA] * * *\n\n");
            }
            // A chooser lets the user pick any app that handles ACTION_SEND.
            startActivity(Intent.createChooser(i, "Send your feedback using"));
        } else if (item.getItemId() == R.id.menuContactDA) {
            // Intent that handles the E-Mail user request.
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"helpdesk" + "@" + "deviantart" + ".com"});
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "dAmn is down");
            i.putExtra(android.content.Intent.EXTRA_TEXT, "dAmn appears to be down.");
            startActivity(Intent.createChooser(i, "E-Mail the dA help desk using"));
        } else {
            Toast.makeText(this, "Sorry, feature not yet implemented.", Toast.LENGTH_SHORT).show();
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Sends the user feedback to the developer of this application as a note.
     *
     * @param msg
     *  Feedback message.
     */
    protected final void sendFeedback(String msg)
    {
        // Needs a bound service with a live client, because serviceCria and its cria are
        // dereferenced without checks. The license line is added only for TRIAL licenses. Memory
        // is kept in bytes and shown in whole MB by integer division, so 52428800 / 1024 / 1024 =
        // 50.
        String note = "<sub>";
        note += "<b>Agent:</b> " + this.serviceCria.cria.getAgent() + "<br/>";
        if (this.serviceCria.getLicense().getType() == LicenseType.TRIAL) {
            note += "<b>License:</b> " + this.serviceCria.getLicense().getType() + " " + this.serviceCria.getLicense().getExpirationDate() + "<br/>";
        }
        if (this.serviceCria.cria.memLow) {
            note += "<b>Memory: </b>Memory is low<br/>";
            note += "<b>Memory Threshhold: </b>" + this.serviceCria.cria.memThreshold / 1024L / 1024L + "Mb<br/>";
            note += "<b>Memory Free: </b>" + this.serviceCria.cria.memAvailable / 1024L / 1024L + "Mb<br/>";
        } else {
            note += "<b>Memory: </b>Memory is ok<br/>";
        }
        note += "</sub>";
        note += "<b>Feedback:</b> " + msg;
        // The comma-separated fields are, in order: sender, target user, Unix seconds, category,
        // note ID, flag, and the note itself last. The note ID is an MD5 of user name +
        // milliseconds + target, so two notes from the same user only collide within the same
        // millisecond.
        this.serviceCria.cria.sendNPMsg(
                // Argument
                "IDS:NOTE:NEW:" +
                // Phantom Field
                this.serviceCria.userName + "," +
                // Target User
                "feedbackuser" + "," +
                // Timestamp
                System.currentTimeMillis() / 1000L + "," +
                // Note Category
                "CRIA-FEEDBACK" + "," +
                // Note ID
                com.telvania.dAmn.util.Util.md5(
                        this.serviceCria.userName +
                        System.currentTimeMillis() +
                        "feedbackuser"
                ) + "," +
                // Flag
                "unread" + "," +
                // Feedback Message
                note,
                // Argument target
                Channel.DATASHARE);
    }

    /**
     * Load the ads.
     */
    protected final void loadAds()
    {
        // Any failure is swallowed, so a missing banner or unbound service never interrupts
        // binding. Ads only appear for free installs, and the emulator is registered as a test
        // device.
        try {
            // The banner is looked up again in case the lookup in onCreate found none.
            if (this.adView == null) {
                this.adView =(AdView) this.findViewById(R.id.adBanner);
            }
            // Starts the ads.
            if ((this.adView != null) && this.serviceCria.isFree()) {
                this.adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .build();
                this.adView.loadAd(adRequest);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a simple message dialog.
     *
     * @param msg
     *  Message to show.
     */
    protected final void showDialog(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so only OK dismisses it.
        builder.setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Shows a message dialog for an unsupported feature.
     */
    protected final void showUnsupportedFeatureDialog()
    {
        this.showDialog("This feature is currently not supported.");
    }

    /** {@inheritDoc} */
    @Override
    public void finish()
    {
        super.finish();
    }

    protected final boolean hasNetworkConnection()
    {
        boolean ret = false;
        // Retrieves the network.
        final ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks whether any network is connected.
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        // Returns true if any network reports connected, and false for an empty array.
        for (NetworkInfo networkInfo : networkInfos) {
            if (networkInfo.isConnected()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    // --------------------------------------------------------

    /**
     * Gets the dAmn accounts the user has added to this device.
     *
     * @return
     *  List with account data.
     */
    public final ArrayList<AccountData>
    getAccounts()
    {
        ArrayList<AccountData> ret = new ArrayList<AccountData>();
        Scanner in = null;
        try {
            // Each record is exactly three lines. A missing or unreadable file, or a truncated
            // record, goes to the catch. The catch rewrites the file with the records read before
            // the failure, which are also returned.
            in = new Scanner(this.openFileInput(FILE_ACCOUNTS));
            while (in.hasNext()) {
                AccountData data = new AccountData();
                data.setName(in.nextLine());
                data.setClientCode(in.nextLine());
                data.setRefreshToken(in.nextLine());
                ret.add(data);
            }
        } catch (Exception e) {
            this.writeAccounts(ret);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return ret;
    }

    public final AccountData
    getAccount(String accountName)
    {
        AccountData ret = null;
        // Returns the first account whose name matches, or null.
        ArrayList<AccountData> accounts = this.getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getName().equals(accountName)) {
                ret = accounts.get(i);
                break;
            }
        }
        return ret;
    }

    /**
     * Saves an account to the accounts file.
     *
     * @param account
     *  Account data.
     */
    public final void
    addAccount(AccountData account)
    {
        // Removes the account if exists.
        this.removeAccount(account.getName());
        // Adds the account to the list and rewrites.
        ArrayList<AccountData> accounts = this.getAccounts();
        // Removal first makes the name a unique key; re-adding an account moves it to the end. The
        // file is rewritten twice per call.
        accounts.add(account);
        writeAccounts(accounts);
    }

    public final void
    removeAccount(String account)
    {
        ArrayList<AccountData> accounts = this.getAccounts();
        // Removes the account from the list if exists and rewrites.
        for (int i = 0; i < accounts.size(); i++) {
            // Only the first match is removed, and the file is rewritten even when nothing
            // matched.
            if (accounts.get(i).getName().equals(account)) {
                accounts.remove(i);
                break;
            }
        }
        this.writeAccounts(accounts);
    }

    public final void
    writeAccounts(ArrayList<AccountData> accounts)
    {
        try {
            // MODE_PRIVATE truncates and rewrites the whole file. A value containing a newline
            // would shift every later record, and a null value is written as the text "null".
            FileOutputStream out = this.openFileOutput(CriaActivity.FILE_ACCOUNTS, CriaActivity.MODE_PRIVATE);
            for (int i = 0; i < accounts.size(); i++) {
                out.write((accounts.get(i).getName() + "\n").getBytes());
                out.write((accounts.get(i).getClientCode() + "\n").getBytes());
                out.write((accounts.get(i).getRefreshToken() + "\n").getBytes());
            }
            out.flush();
            out.close();
        } catch (Exception e) {
            // Write errors are only printed; callers are not told.
            e.printStackTrace();
        }
    }

}
