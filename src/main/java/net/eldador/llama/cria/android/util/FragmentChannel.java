/*
 * Shows one chat channel's history in a WebView and keeps it in step with ServiceCria. onCreate
 * binds the service; once it connects, onBind registers the fragment with the service, loads the
 * buffered chat HTML and clears the channel's notifications, and after that the service pushes new
 * lines through insertText. Page script reaches the fragment through the "cria" interface: tapping
 * a user toggles an address prefix in the host activity's send box, and a channel link asks the
 * service to join that channel. onDestroy saves the zoom level, destroys the view, unregisters
 * from the service and unbinds.
 */
package net.eldador.llama.cria.android.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.util.ArrayList;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.activity.ActivityNewChannel;
import net.eldador.llama.cria.android.service.ServiceCria;
import net.eldador.llama.cria.android.util.interfaces.IChannel;
import net.eldador.llama.cria.gui.Tab;

@SuppressLint("SetJavaScriptEnabled")
public final class FragmentChannel extends SherlockFragment implements Tab, IChannel {

  private static final int HANDLER_TAB = 1;
  public String channelName;
  /**
   * Built with the fragment, so its messages run on the thread that created it; WebView calls
   * interface methods on a background thread, so edits to views are routed through here.
   */
  private Handler handler = new Handler() {

    @Override
    public final void handleMessage(Message msg) {
      if (msg.what == HANDLER_TAB) {
        tabUser(msg.getData().getString("userName"));
      }
    }
  };
  /**
   * Last line passed to insertText; a line equal to it is dropped, so consecutive duplicates are
   * not shown twice.
   */
  private String lastMsg;
  private SharedPreferences prefs;
  /**
   * Null until onServiceConnected runs.
   */
  protected ServiceCria serviceCria;

  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceCria.LocalBinder binder = (ServiceCria.LocalBinder) service;
      serviceCria = binder.getService();
      onBind();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
    }
  };

  private WebView txtChat;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The first character of this name decides which menu onCreateOptionsMenu inflates.
    channelName = getArguments().getString("channelName");
    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    mountServiceCria();
    setHasOptionsMenu(true);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.channel_tab, container, false);
    txtChat = (WebView) view.findViewById(R.id.webView);
    txtChat.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    // Pinch zoom is on when the preference has never been set.
    if (prefs.getBoolean("use_pinch_zoom", true)) {
      txtChat.getSettings().setSupportZoom(true);
      txtChat.getSettings().setBuiltInZoomControls(true);
    } else {
      txtChat.getSettings().setSupportZoom(false);
      txtChat.getSettings().setBuiltInZoomControls(false);
    }
    txtChat.getSettings().setJavaScriptEnabled(true);
    txtChat.setAlwaysDrawnWithCacheEnabled(false);
    txtChat.setWebChromeClient(new WebChromeClient() {

      @Override
      public final boolean onJsTimeout() {
        return false;
      }
    });
    // Exposes this fragment to page script under the name "cria", which is how iTabUser and
    // iOpenChannel get called.
    txtChat.addJavascriptInterface(FragmentChannel.this, "cria");
    // If the service connected before the view existed, the chat is filled now; otherwise onBind
    // fills it when the connection arrives.
    if (serviceCria != null) {
      setChatText();
    }
    return view;
  }

  @Override
  public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    try {
      // A leading '#' marks a room and a leading '@' a private chat; any other name gets the
      // system menu.
      if (channelName.startsWith("#")) {
        inflater.inflate(R.menu.channel_room, menu);
      } else if (channelName.startsWith("@")) {
        inflater.inflate(R.menu.channel_pchat, menu);
      } else {
        inflater.inflate(R.menu.channel_system, menu);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public final void onDestroy() {
    // All steps share one try, so a failure still lets super.onDestroy run.
    try {
      // Zoom is stored as a whole percentage: a scale of 1.5 is saved as "150".
      prefs.edit().putString("zoom_factor",
          String.valueOf((int) Math.round(txtChat.getScale() * 100.0))).commit();
      prefs.edit().commit();
      txtChat.setVisibility(View.GONE);
      txtChat.destroy();
      txtChat = null;
      if (serviceCria != null) {
        serviceCria.dismountChannel(this);
      }
      getActivity().unbindService(serviceConnection);
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onDestroy();
  }

  @JavascriptInterface
  private final void tabUser(final String userName) {
    // Requires the host activity to be ActivityNewChannel.
    final ActivityNewChannel activity = (ActivityNewChannel) getActivity();
    // Toggles the "name: " prefix: with send text "hi" and user "bob" the text becomes "bob: hi",
    // and a second tap removes every "bob: " again; the cursor is then moved to the end.
    if (activity.txtSend.getText().toString().contains(userName + ": ")) {
      activity.txtSend.setText(activity.txtSend.getText().toString().replace(userName + ": ", ""));
    } else {
      activity.txtSend.setText(userName + ": " + activity.txtSend.getText().toString());
    }
    activity.txtSend.setSelection(activity.txtSend.getText().length());
  }

  @JavascriptInterface
  public final void iTabUser(String userName) {
    Message msg = new Message();
    msg.what = HANDLER_TAB;
    Bundle bundle = new Bundle();
    bundle.putString("userName", userName);
    msg.setData(bundle);
    handler.sendMessage(msg);
  }

  @JavascriptInterface
  public final void iOpenChannel(String channelName) {
    serviceCria.cria.sendJoinChannel(channelName);
  }

  public final void clearText() {
    serviceCria.clearBuffer(channelName);
  }

  public final void onResize() {
  }

  public final void setTitle(String text) {
  }

  public final void setTopic(String text) {
  }

  public final void setUserList(ArrayList<ArrayList<String>> users) {
  }

  private final void removeNotifications() {
    serviceCria.cancelNotify(serviceCria.getChannelID(channelName));
  }

  public void loadChatFromBuffer() {
    setChatText();
  }

  public void insertText(final String rawLine) {
    try {
      // The first line after onBind is always accepted, because onBind resets lastMsg to null.
      if ((lastMsg == null) || (!lastMsg.equals(rawLine))) {
        lastMsg = rawLine;
        final String jsLine = toJsStringContent(String.valueOf(rawLine));
        boolean success = false;
        // Retry posting until the view accepts it or the fragment is no longer visible
        while (!success & isVisible()) {
          success = txtChat.post(new Runnable() {

            @Override
            public final void run() {
              try {
                // The page's appendChat receives the escaped line and the view's current measured
                // height.
                txtChat.loadUrl("javascript:appendChat('" + jsLine + "', " + txtChat.getMeasuredHeight() +
                    ");");
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        }
        // While the channel is on screen, its notifications are cleared after five seconds, with
        // visibility checked again in case the fragment was hidden meanwhile.
        if (isVisible()) {
          new Thread() {

            @Override
            public final void run() {
              try {
                sleep(5000);
                if (isVisible()) {
                  removeNotifications();
                }
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }.start();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static String toJsStringContent(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == ' ' || (c < 128 && Character.isLetterOrDigit(c))) {
        sb.append(c);
      } else {
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        for (int p = hex.length(); p < 4; p++) {
          sb.append('0');
        }
        sb.append(hex);
      }
    }
    return sb.toString();
  }

  public final String getChannelName() {
    return channelName;
  }

  public void setChatText() {
    try {
      // Replaces the whole page with the service's buffered HTML for this channel; the empty
      // insertText that follows then goes through appendChat like any other line.
      txtChat.loadDataWithBaseURL("about:blank", serviceCria.getBufferedChat(channelName).toString(), "text/html", null, "about:blank");
      insertText("");
      removeNotifications();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs from onServiceConnected; lastMsg is cleared last because the insertText("") inside
   * setChatText leaves it set to the empty string.
   */
  private final void onBind() {
    serviceCria.mountChannel(this);
    loadChatFromBuffer();
    removeNotifications();
    lastMsg = null;
  }

  private final void mountServiceCria() {
    Intent intent = new Intent(getActivity(), ServiceCria.class);
    getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }
}
