/*
 * Lists the saved OAuth2 accounts by name and logs into dAmn with the one tapped. A tap starts a
 * background task that trades the stored refresh token for a new one, saves the account, runs the
 * WHOAMI and dAmn token grants, saves again, then on success gives the credentials to serviceCria,
 * opens ActivityNewChannel and finishes. If the refresh token is refused, the handler toasts,
 * removes the account and reloads the list. The options menu clears WebView cookies and opens
 * ActivityLoginDAmn to add an account; the context menu removes one in the background.
 */
package net.eldador.llama.cria.android.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.telvania.dAmn.util.ServerInfo;
import com.telvania.dAmn.util.Util;
import com.telvania.dAmn.util.auth.oauth2.OAuth2;

import java.io.IOException;
import java.util.ArrayList;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.adapter.AccountListAdapter;
import net.eldador.llama.cria.android.util.auth.oauth2.AccountData;
import net.eldador.llama.cria.android.util.auth.oauth2.OAuth2Android;

@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class ActivityAccountList extends CriaActivity {
    
    // Message codes for handler: reload the list, or expire the account named in the message's
    // accountName extra.
    private static final int HANDLER_UPDATE = 1;
    private static final int HANDLER_EXPIRE_ACCOUNT = 2;
    
    // Replaced on each tap and read by that tap's task both in the background and in
    // onPostExecute.
    private OAuth2Android oauth2;

    private ListView list;
    private AccountListAdapter adapter;

    // Account names in sorted order, matching the adapter's rows; click and context-menu positions
    // are reduced by one before indexing, so list position 1 maps to listItems[0].
    private String[] listItems;

    // Name picked for removal in the context menu, read later by the removal task.
    private String accountName;
    
    // Created without a Looper argument, so it runs on the thread that builds the activity, the
    // main thread, where the toast and list update must happen.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == HANDLER_UPDATE) {
                updateList();
            } else if (msg.what == HANDLER_EXPIRE_ACCOUNT) {
                Toast.makeText(ActivityAccountList.this, "Account '" + msg.getData().getString("accountName") + "' expired.  Relogin through OAuth2.", Toast.LENGTH_SHORT).show();
                // The account is removed before the reload message is queued, so the reloaded list
                // no longer shows it.
                removeAccount(msg.getData().getString("accountName"));
                handler.sendEmptyMessage(HANDLER_UPDATE);
            }
        }
    };
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState, true, R.string.titleAccountList, R.menu.accounts);
            setContentView(R.layout.list);

            //Set up the list view.
            list = (ListView) findViewById(R.id.list);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                    // The tapped row's name is looked up again in storage, and its stored client
                    // code and refresh token seed a fresh OAuth2Android.
                    final AccountData accountData = getAccount(listItems[position - 1]);
                    
                    oauth2 = new OAuth2Android();
                    oauth2.setClientCode(accountData.getClientCode());
                    oauth2.setClientRefreshToken(accountData.getRefreshToken());
                    
                    final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                        
                        private ProgressDialog dialog;
                        // Only the server's refusal of the refresh token expires the account. A
                        // network error, or a failure of a later step, keeps it.
                        private boolean expired;
                        
                        @Override
                        protected final void onPreExecute() {
                            // Kept so the dialog's cancel listener can cancel this task;
                            // cancel(true) also interrupts the background thread.
                            final AsyncTask<Void, Void, Boolean> task = this;
                            
                            // The dialog is indeterminate and cancelable, so pressing back cancels
                            // the login task.
                            dialog = ProgressDialog.show(ActivityAccountList.this, null, "Logging into dAmn . . .", true, true, new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    if (task != null) {
                                        task.cancel(true);
                                    }
                                }
                            });
                        }
                        
                        @Override
                        protected final Boolean doInBackground(Void... params) {
                            boolean success = false;

                            try {
                                // expired is true only while the refresh grant runs: if that grant
                                // throws anything but an IOException the flag stays true, and once
                                // it succeeds every later failure leaves it false.
                                expired = true;
                                oauth2.getGrant(OAuth2.GrantType.REFRESH_TOKEN);
                                expired = false;

                                // Storing the refresh token held after the grant keeps the saved
                                // one current even if a later step fails.
                                accountData.setRefreshToken(oauth2.getClientRefreshToken());

                                /*
                                 * Save our account now that we have a fresh refresh token.
                                 */
                                addAccount(accountData);

                                // Yielding and checking isCancelled between steps stops the task
                                // before further network calls once the dialog is cancelled.
                                Thread.yield();
                                if (isCancelled()) {
                                    return false;
                                }
                                
                                // WHOAMI runs before DAMN_TOKEN, and after both the account is
                                // saved again with whatever they filled in.
                                oauth2.getGrant(OAuth2.GrantType.WHOAMI);
                                oauth2.getGrant(OAuth2.GrantType.DAMN_TOKEN);

                                /*
                                 * Save our account now that we have a DAmn auth token.
                                 */
                                addAccount(accountData);

                                Thread.yield();
                                if (isCancelled()) {
                                    return false;
                                } else {
                                    success = true;
                                }
                            } catch (Exception e) {
                                if (e instanceof IOException) {
                                    expired = false;
                                }
                                Thread.yield();
                                if (isCancelled()) {
                                    return false;
                                } else {
                                    e.printStackTrace();
                                    success = false;
                                }
                            }

                            return success;
                        }
                        
                        @Override
                        protected final void onPostExecute(final Boolean result) {
                            try {
                                // A cancelled task changes nothing on screen.
                                if (isCancelled()) {
                                    return;
                                }

                                if (result) {
                                    // Credentials go to the bound service only when it exists;
                                    // otherwise nothing more happens here.
                                    if (serviceCria != null) {
                                        serviceCria.userName = oauth2.getClientUserName();
                                        serviceCria.authToken = oauth2.getDAmnAuthToken();
                                        serviceCria.serverName = "chat.deviantart.com";
                                        serviceCria.serverType = ServerInfo.Type.DAMN;
                                        // Buffers are deleted before initCria, so the new session
                                        // starts without the previous account's chat.
                                        serviceCria.deleteAllBuffers();
                                        serviceCria.initCria(getPackageManager().getPackageInfo(getPackageName(), 0));

                                        startActivity(new Intent(ActivityAccountList.this, ActivityNewChannel.class));
                                        // The dialog is dismissed only while its window and window
                                        // manager exist, and any error from dismissing is ignored,
                                        // since the activity is about to finish.
                                        if (dialog != null &&
                                                        dialog.getWindow() != null &&
                                                        dialog.getWindow() != null &&
                                                        dialog.getWindow().getWindowManager() != null) {
                                            try {
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                                //do nothing
                                            }
                                        }

                                        // Finishing removes the account list from the back stack,
                                        // so back from the new screen does not return here.
                                        finish();
                                    }
                                } else if (accountData != null) {
                                    if (dialog != null &&
                                                    dialog.getWindow() != null &&
                                                    dialog.getWindow() != null &&
                                                    dialog.getWindow().getWindowManager() != null) {
                                        dialog.dismiss();
                                    }
                                    
                                    // Only a refused refresh token posts the expire message; other
                                    // failures just close the dialog and leave the account listed.
                                    if (expired) {
                                        final Message msg = new Message();
                                        msg.what = HANDLER_EXPIRE_ACCOUNT;
                                        final Bundle data = new Bundle();
                                        data.putString("accountName", accountData.getName());
                                        msg.setData(data);
                                        handler.sendMessage(msg);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    task.execute();
                }
            });

            //Create the list adapter.
            adapter = new AccountListAdapter(this);

            //Bind list to the adapter.
            list.setAdapter(adapter);

            // Long-pressing a row opens the accounts_context menu built in onCreateContextMenu.
            registerForContextMenu(list);

            //Fill the list.
            handler.sendEmptyMessage(HANDLER_UPDATE);
    }
    
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menuAccountAdd) {
            addAccount();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == list) {
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.accounts_context, menu);
        }
    }
    
    @Override
    public final boolean onContextItemSelected(final android.view.MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position - 1;

        if (item.getItemId() == R.id.menuAccountRemove) {

            // The name is stored in the field before the task starts, since the background method
            // reads it from there.
            accountName = listItems[position];

            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected final Void doInBackground(final Void... params) {
                    removeAccount(accountName);
                    return null;
                }

                @Override
                protected final void onPostExecute(final Void result) {
                    // onPostExecute runs on the main thread, so the list is rebuilt there after
                    // removal.
                    updateList();
                }
            };
            task.execute();

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onBind() {
        super.onBind();
        // Once the service is bound, it is asked to grab the server rooms.
        serviceCria.grabServerRooms();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back finishes the activity and then still passes the key on to the default handling.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /*
     * Helper methods.
     */
    
    private final void addAccount() {
        
        //Clear old cookies so we can relogin with a new account.
        CookieSyncManager.createInstance(this);
        // Cookie acceptance is turned off while all cookies are removed and then back on, so the
        // login page starts without the previous account's session.
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(false);
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        final Intent intent = new Intent(this, ActivityLoginDAmn.class);
        final Bundle b = new Bundle();
        b.putBoolean("saveLogin", true);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }
    
    private final void updateList() {
        // listItems is rebuilt from storage on each call.
        final ArrayList<AccountData> data = getAccounts();
        listItems = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            listItems[i] = data.get(i).getName();
        }
        // Exchange sort: each position is compared with every later one and swapped whenever
        // Util.comesBefore puts the later uppercased name first, so n names take n(n-1)/2
        // comparisons; three names take three.
        for (int i = 0; i < listItems.length; i++) {
            for (int j = i + 1; j < listItems.length; j++) {
                // Names are ordered by the whole name, uppercased, so "bob" and "Carl" compare as
                // "BOB" and "CARL".
                final String tmpA = listItems[i].toUpperCase();
                final String tmpB = listItems[j].toUpperCase();
                if (Util.comesBefore(tmpB, tmpA)) {
                    final String tmp = listItems[i];
                    listItems[i] = listItems[j];
                    listItems[j] = tmp;
                }
            }
        }
        // The adapter receives the sorted array, so row order and listItems indexes stay aligned.
        adapter.updateItems(listItems);
    }
    
}
