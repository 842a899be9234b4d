package net.eldador.llama.cria.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.telvania.dAmn.util.Channel;

import net.eldador.llama.cria.android.service.ServiceCria;

/**
 * Standardization template for activities.
 *
 */
@SuppressLint("HandlerLeak")
public class
    CriaActivityBase
        extends SherlockActivity
{
    /** Self visibility tracker. */
    protected boolean isVisible;
    /** Reference to the bound service. */
    protected ServiceCria
        serviceCria;
    /** Handler message for a private chat request dialog. */
    private final int HANDLER_DIALOG_CLINK = 1;
    /** Service connection. */
    private ServiceConnection
        serviceConnection = new ServiceConnection()
        {
            // Runs on the main thread after bindService. serviceCria is null until this point, so
            // anything needing the service belongs in onBind.
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance.
                final ServiceCria.LocalBinder binder = (ServiceCria.LocalBinder) service;
                serviceCria = binder.getService();
                onBind();
            }

            // serviceCria is not cleared on disconnect.
            @Override
            public void onServiceDisconnected(final ComponentName className) {}
        };
    /**
     * A Handler built with no arguments uses the constructing thread's looper. This lets
     * showCLinkDialog be called from other threads while the dialog is still built on the
     * activity's thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == HANDLER_DIALOG_CLINK) {
                final CharSequence user = msg.getData().getCharSequence("user");
                AlertDialog dialog = new AlertDialog.Builder(CriaActivityBase.this).create();
                dialog.setTitle("Private Chat Request");
                dialog.setMessage("Private chat request from " + user + ".");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Accept", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Accept joins the private chat; Reject sends a link-reject packet. The
                        // dialog is not cancelable, so the user must choose one.
                        CriaActivityBase.this.serviceCria.cria.sendJoinPChat(user.toString());
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Reject", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        CriaActivityBase.this.serviceCria.cria.sendNPMsg("CDS:LINK:REJECT:" + user, Channel.DATASHARE);
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    };

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.isVisible = true;
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public void onStart()
    {
        // Binds on every start; onStop unbinds to match.
        super.onStart();
        // Mounts the service Cria, if not already running.
        mountServiceCria();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onPause()
    {
        // isVisible stays false from pause until resume, and the service can read it through
        // isVisible().
        this.isVisible = false;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        this.isVisible = true;
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Un-binds the service.
        this.onUnbind();
        unbindService(this.serviceConnection);
        EasyTracker.getInstance().activityStop(this);
    }

    // **********************************************************************
    // ---[ TASKS ]----------------------------------------------------------
    // **********************************************************************

    /**
     * <b>Don't call me.</b><br/>
     * Sets the listeners.
     */
    protected void onBind()
    {
        // Registers this activity with the service. An override that does not call super leaves it
        // unregistered.
        this.serviceCria.addActivity(this);
    }

    /**
     * <b>Don't call me.</b><br/>
     * Rips the listeners.
     */
    protected void onUnbind()
    {
        // onStop can run before the connection arrives, while serviceCria is still null.
        if (this.serviceCria != null) {
            this.serviceCria.removeActivity(this);
        }
    }

    public boolean isVisible()
    {
        return this.isVisible;
    }

    private final void mountServiceCria()
    {
        // Calls the service Cria.
        final Intent intent = new Intent(
                this,
                ServiceCria.class
        );
        // Binds the service for use.
        bindService(
                intent,
                this.serviceConnection,
                Context.BIND_AUTO_CREATE
        );
    }

    /**
     * Logs out of dAmn and goes to the login screen.
     */
    protected final void logout()
    {
        // Sends disconnect command to server.
        if (this.serviceCria.cria != null) {
            // Used to prevent dAmn4J from reconnecting, since the user quit the program.
            this.serviceCria.cria.setCanReconnect(false);
            // Sends the disconnect notice to the dAmn server.
            this.serviceCria.cria.sendDisconnect();
            // setCanReconnect(false) comes before the disconnect notice so the client does not
            // reconnect. The thread waits one second, forces a disconnect if still connected, then
            // closes the service.
            new Thread() {
                public void run()
                {
                    try {
                        // Pauses the current thread to give cria time to disconnect properly.
                        sleep(1000);
                        // Has cria disconnect before ending app. Is still connected to dAmn.
                        if (serviceCria.cria.isConnected()) {
                            // Used for double redundency.
                            serviceCria.cria.forceDisconnect("by user.", false);
                        }
                        // Closes the service Cria.
                        serviceCria.closeAll();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        // Credentials are cleared right away on the calling thread, before the background thread
        // finishes.
        this.serviceCria.userName   = null;
        this.serviceCria.authToken  = null;
        this.serviceCria.serverName = null;
    }

    public final void showCLinkDialog(String user)
    {
        Message msg = new Message();
        msg.what = HANDLER_DIALOG_CLINK;
        // Sets the data to pass.
        Bundle b = new Bundle();
        b.putCharSequence("user", user);
        msg.setData(b);
        // Passing the request through the handler moves dialog creation onto the handler's thread.
        this.handler.sendMessage(msg);
    }

    public final void
    close()
    {
        this.finish();
    }

    /** Logs an info message tagged with the activity name. */
    public final void
    print(String msg)
    {
        Log.i("CRIA - " + this.getClass().getSimpleName(), msg);
    }

}
