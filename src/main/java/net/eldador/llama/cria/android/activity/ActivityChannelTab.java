/*
 * Inflates the channel_tab layout as the content view of a plain Activity, with no other
 * behaviour.
 */
package net.eldador.llama.cria.android.activity;

import android.app.Activity;
import android.os.Bundle;

import net.eldador.llama.cria.android.R;

public final class ActivityChannelTab extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_tab);
    }
}
