/*
 * Shows developer messages as headed sections in a list. The JSON comes from the launching
 * intent's devMsg extra when present, otherwise from the bound service in onBind; either way
 * updateMessages splits it into headers and lines for DevMessagesListAdapter. An isDAProblem extra
 * swaps the options menu for a server-down variant, and the Up action returns to the parent
 * activity.
 */
package net.eldador.llama.cria.android.activity;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.adapter.DevMessagesListAdapter;

import org.json.JSONArray;

public class ActivityDevMsg extends CriaActivity {
    /**
     * Stays null until parsed from the intent extras or fetched from the service in onBind.
     */
    private org.json.JSONArray devMsg;
    private DevMessagesListAdapter adapter;
    private ListView list;
    private boolean isDAProblem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true, -1,
                R.menu.developer_messages);
        setContentView(R.layout.list);
        
        actionBar.setTitle("MOTD");
        actionBar.setDisplayHomeAsUpEnabled(true);

        devMsg = null;
        isDAProblem = false;
        adapter = new DevMessagesListAdapter(this);

        // set up list view
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setItemsCanFocus(true);

        // load extras
        try {
            // Any failure here, such as no extras, no devMsg key or malformed JSON, is swallowed
            // and leaves devMsg null, so onBind falls back to the service.
            devMsg = new JSONArray(getIntent().getExtras().getString("devMsg"));
        } catch (final Exception e) {
        }
        ;

        try {
            // Without extras this call throws and the flag keeps its false default.
            isDAProblem = getIntent().getExtras().getBoolean("isDAProblem",
                    false);
        } catch (final Exception e) {
        }
        ;

        // Replaces the inherited menuID with the server-down menu resource.
        if (isDAProblem)
            menuID = R.menu.developer_messages_serverdown;
    }

    @Override
    public void onBind() {
        // Any failure while binding, fetching or parsing shows a toast and closes the screen.
        try {
            super.onBind();
            serviceCria.cancelNotify(5);
            if (devMsg == null)
                devMsg = serviceCria.getDevMsg();
            updateMessages(devMsg);
        } catch (final Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error loading developer message.",
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Expects an array of arrays. In each inner array, element 0 is a header and the rest are its
     * lines. For example, [["News","a","b"],["Tips"]] gives headers ["News","Tips"] and lines
     * [["a","b"],[]]. An empty inner array or a null argument throws, after the stack trace is
     * printed, and the adapter keeps its old data.
     */
    public final void updateMessages(final org.json.JSONArray json) throws Exception {
        try {
            String[][] messages = null;
            String[] headers = null;
            org.json.JSONArray section;

            // Each section yields one header and one array of lines, kept at the same index.
            messages = new String[json.length()][];
            headers = new String[messages.length];

            for (int i = 0; i < messages.length; i++) {
                section = json.getJSONArray(i);
                headers[i] = section.getString(0);
                messages[i] = new String[section.length() - 1];

                for (int j = 0; j < messages[i].length; j++)
                    messages[i][j] = section.getString(j + 1);
            }

            adapter.updateData(headers, messages);
        } catch (final Exception e) {
            e.printStackTrace();
            // Rethrown so that onBind can show its error toast and finish the activity.
            throw e;
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        boolean b = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            // Up returns to the declared parent activity in the same task.
            NavUtils.navigateUpFromSameTask(this);
            b = true;
            break;
        default:
            b = super.onOptionsItemSelected(item);
            break;
        }

        return b;
    }
}
