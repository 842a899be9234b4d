/*
 * Builds ActivityDevMsg with and without a "devMsg" extra and reads back what its list adapter
 * renders. Without the extra the messages come from the bound service. With the extra they come
 * from its JSON array of arrays, where the first string of each inner array is a header and the
 * rest are lines.
 */
package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.eldador.llama.cria.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ActivityDevMsgTest {

    /** The rows as shown: "H:" before a header, the text of a line. */
    private static List<String> rows(Intent intent) {
        // The screen is given a service to bind to. The result is not kept because no session is
        // opened here that would need a logout.
        TestSupport.bindService();
        ActivityDevMsg activity = Robolectric.buildActivity(ActivityDevMsg.class, intent).setup().get();
        TestSupport.waitFor(true, () -> true);
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // No recycled view is passed in, so every row is newly made. Header and line rows are
            // both TextViews, and only the id txtHeader tells them apart.
            View row = list.getAdapter().getView(i, null, list);
            rows.add((row.getId() == R.id.txtHeader ? "H:" : "") + ((TextView) row).getText());
        }
        return rows;
    }

    @Test
    public void showsTheServiceMessagesAsHeadersAndLines() {
        List<String> rows = rows(new Intent(RuntimeEnvironment.getApplication(), ActivityDevMsg.class));
        assertEquals(5, rows.size());
        assertEquals("H:Welcome", rows.get(0));
        assertEquals("Open Join in the menu to pick a room, or type /join #room.", rows.get(2));
        assertEquals("H:Commands", rows.get(3));
    }

    @Test
    public void showsTheMessagesOfTheDevMsgExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDevMsg.class)
                .putExtra("devMsg", "[[\"News\",\"<b>a</b>\",\"b\"],[\"Empty\"]]");
        // "<b>a</b>" shows as "a", so markup in a line is rendered and not shown as text.
        // ["Empty"] gives a header with no lines under it.
        assertEquals(Arrays.asList("H:News", "a", "b", "H:Empty"), rows(intent));
    }
}
