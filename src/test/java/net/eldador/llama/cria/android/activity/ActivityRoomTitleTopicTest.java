/*
 * Checks the room title and topic screens, both ActivityWebScreen subclasses opened with a
 * "channelName" extra. showAndEdit sets a property holding markup on a freshly joined room and
 * checks that the WebView page shows it inside a div whose class is the property name. It then
 * goes through the edit menu to DialogEditText, saves new text, feeds the dialog's result back to
 * the screen and waits for the server to hold the new value. Only the title test also checks the
 * error path for a channel that was not joined.
 */
package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.service.ServiceCria;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ActivityRoomTitleTopicTest {
    /**
     * Left null if a test fails before login; TestSupport.logout ignores null.
     */
    private ServiceCria service;

    @After
    public void tearDown() {
        TestSupport.logout(service);
    }

    private static ActivityWebScreen open(Class<? extends ActivityWebScreen> screen, String channelName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("channelName", channelName);
        ActivityWebScreen activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idles the main looper once, so that work the screen posted while starting has run before
        // the caller inspects it.
        TestSupport.waitFor(true, () -> true);
        return activity;
    }

    /** Opens the screen on a fresh room, checks the page, edits the property through DialogEditText. */
    private void showAndEdit(Class<? extends ActivityWebScreen> screen, String property) throws Exception {
        service = TestSupport.login("TestUser");
        // The property is part of the room name, so the two tests use different rooms,
        // "PropEdittitle" and "PropEdittopic".
        String room = "PropEdit" + property;
        service.cria.sendJoinChannel(room);
        TestSupport.waitFor(true, () -> service.cria.getChannel(room) != null);
        // The value holds a tag, which must reach the page as markup and the edit box as typed
        // text.
        service.cria.sendSetProperty(service.cria.getChannel(room), property, "Old <b>" + property + "</b>");
        // Joining title and topic in one string lets a single condition serve either property.
        TestSupport.waitFor(true, () -> (service.cria.getChannel(room).title + service.cria.getChannel(room).topic)
                .contains("Old"));

        ActivityWebScreen activity = open(screen, "#" + room);
        // The page is the HTML last passed to loadDataWithBaseURL on the screen's WebView.
        String page = shadowOf((WebView) activity.findViewById(R.id.WebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<div class=\"" + property + "\">Old <b>" + property + "</b></div>"));

        shadowOf(activity).clickMenuItem(R.id.menuEdit);
        // Robolectric records the request instead of launching it, so the test builds
        // DialogEditText itself from the same intent.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DialogEditText.class.getName(), started.intent.getComponent().getClassName());
        DialogEditText dialog = Robolectric.buildActivity(DialogEditText.class, started.intent).setup().get();
        TestSupport.waitFor(true, () -> true);
        EditText text = (EditText) dialog.findViewById(R.id.txtEdit);
        assertEquals("Old <b>" + property + "</b>", text.getText().toString());
        text.setText("New " + property);
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // Hands the dialog's result to the screen as Android would on return, which is what makes
        // the screen send the new value.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        // Reads title or topic from the server side according to the property under test.
        TestSupport.waitFor(true, () -> ("New " + property).equals(property.equals("title")
                ? StandIns.damn().title(room) : StandIns.damn().topic(room)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titlePageShownAndEdited() throws Exception {
        showAndEdit(ActivityRoomTitle.class, "title");
        // A channel the client has not joined has no title to show.
        assertTrue(open(ActivityRoomTitle.class, "#NotJoined").isFinishing());
        assertEquals("Error loading title.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void topicPageShownAndEdited() throws Exception {
        // The unjoined-channel case is checked only for the title screen.
        showAndEdit(ActivityRoomTopic.class, "topic");
    }
}
