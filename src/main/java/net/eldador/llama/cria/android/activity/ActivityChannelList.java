/*
 * Lists the joined channels beneath a fixed developer-messages row and routes taps and long
 * presses to other screens or to the bound service. Tapping row 0 opens ActivityDevMsg, any other
 * row opens ActivityNewChannel with that row's name as the channelName extra, and a long press on
 * row 2 or later offers parting that channel. Once the service binds, onBind fills the list and
 * subscribes to channel list changes; each change posts to the handler, which rebuilds the list on
 * the main thread. The subscription is removed in onDestroy, and the options menu opens the room
 * list or saves the channel list through the service.
 */
package net.eldador.llama.cria.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.telvania.dAmn.util.Util;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.util.interfaces.OnUpdateChannelList;

/**
 * HandlerLeak covers the anonymous Handler subclass, which keeps a reference to this activity;
 * DefaultLocale covers the toUpperCase calls without a locale in updateList.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public final class ActivityChannelList extends CriaActivity implements
        OnUpdateChannelList {
    private ListView list;
    // Row labels in adapter order: index 0 is the developer-messages label and every later index
    // is a channel name, so click and context-menu positions index this array directly.
    private String[] listItems;
    // Every message, whatever its what value, runs updateList on the main thread, since this
    // handler is built with the activity; callbacks from other threads can then refresh the view.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true, -1, R.menu.channel_list);
        setContentView(R.layout.list);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle(R.string.titleChannels);
        list = (ListView) getWindow().findViewById(R.id.list);

        // set click listener
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                // if dev messages, show them, else show the channel
                if (position == 0) {
                    final Intent intent = new Intent(ActivityChannelList.this,
                            ActivityDevMsg.class);
                    // The flag is only added while the service is bound and reports a refusal;
                    // ActivityDevMsg then swaps in its server-down menu.
                    if (serviceCria != null && serviceCria.wasRefused)
                        intent.putExtra("isDAProblem", true);
                    startActivity(intent);
                } else {
                    final Intent intent = new Intent(ActivityChannelList.this,
                            ActivityNewChannel.class);
                    final Bundle bundle = new Bundle();

                    // The position is the listItems index, because the adapter is built over that
                    // same array.
                    bundle.putString("channelName", listItems[position]);

                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        // Long presses on rows now reach onCreateContextMenu below.
        registerForContextMenu(list);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v == list) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Rows 0 and 1 get no menu: row 0 is the developer-messages entry and row 1 is the
            // first channel, which the sort in updateList leaves in place.
            if (info.position >= 2) {
                final MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.channels_context, menu);
            }
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        boolean b = true;

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        final int pos = info.position;

        switch (item.getItemId()) {
        case R.id.menuPart:
            if ((serviceCria != null) && (serviceCria.cria != null)) {
                serviceCria.cria.sendPartChannel(listItems[pos]);
                // The list is rebuilt 2000 ms after the part request; with no bound service
                // nothing is sent and no refresh is queued.
                handler.sendEmptyMessageDelayed(0, 2000);
            }
            break;
        default:
            b = super.onContextItemSelected(item);
            break;
        }

        return b;
    }

    @Override
    public void onDestroy() {
        if (serviceCria != null)
            serviceCria.removeChannelListListener(this);
        super.onDestroy();
    }

    @Override
    public void onBind() {
        super.onBind();

        // The list is filled from the current names before subscribing, so later changes arrive
        // through onUpdateChannelList; serviceCria must be set by the time onBind runs.
        updateList();

        serviceCria.addChannelListListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
        boolean b = true;

        switch (item.getItemId()) {
        case R.id.menuJoin:
            startActivity(new Intent(this, ActivityRoomList.class));
            break;
        case R.id.menuSaveChannels:
            // Nothing is saved while the service is unbound, as with the part action.
            if (serviceCria != null) {
                serviceCria.saveChannelList();
                Toast.makeText(this, "The autojoin list has been updated!",
                        Toast.LENGTH_SHORT).show();
            }
            break;
        default:
            b = super.onOptionsItemSelected(item);
            break;
        }

        return b;
    }

    // Rebuilds listItems and a fresh adapter from serviceCria.channelNames; any exception, such as
    // a null service, is printed and the view keeps its previous adapter.
    private final void updateList() {
        try {
            // One extra slot holds the developer-messages row; with no channels the length is 1
            // and the sort loops never run.
            listItems = new String[serviceCria.channelNames.size() + 1];
            listItems[0] = getString(R.string.channelsDevMsgs);
            String a, b;

            for (int i = 0; i < serviceCria.channelNames.size(); i++)
                listItems[i + 1] = serviceCria.channelNames.get(i);

            // sort the channels from the third entry on by name, ignoring the prefix character
            for (int i = 2; i < listItems.length; i++) {
                // For each i, every later j whose key Util.comesBefore the key at i is swapped
                // into place i, so i ends up holding the earliest of the remaining keys; for "#b",
                // "#zed", "#apple" the keys at i=2 and j=3 are "ZED" and "APPLE", swapped when
                // comesBefore("APPLE", "ZED") is true.
                for (int j = i + 1; j < listItems.length; j++) {
                    // Keys drop the first character and ignore case, so "#Foo" and "#foo" compare
                    // alike; an empty name would make substring throw and abort the rebuild
                    // through the catch.
                    a = listItems[i].substring(1, listItems[i].length())
                            .toUpperCase();
                    b = listItems[j].substring(1, listItems[j].length())
                            .toUpperCase();
                    if (Util.comesBefore(b, a)) {
                        // b is reused here as the swap temporary, holding the full name rather
                        // than its key.
                        b = listItems[i];
                        listItems[i] = listItems[j];
                        listItems[j] = b;
                    }
                }
            }

            list.setAdapter(new ArrayAdapter<String>(this,
                    R.layout.list_item, listItems));
            list.setTextFilterEnabled(true);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdateChannelList(final ChannelListUpdateType updateType,
            final int index) {
        // The update type and index are ignored; every notification triggers a full rebuild,
        // posted so it runs on the main thread.
        handler.sendEmptyMessage(0);
    }
}
