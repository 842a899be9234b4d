/*
 * Drives the room-list screen under Robolectric against a logged-in ServiceCria: each test logs
 * TestUser in through TestSupport, opens ActivityRoomList, then acts on its ListView and on the
 * SearchView taken from the screen's own options menu. The first test checks that rooms arrive
 * grouped under ACTIVE and QUIET headers, that typing filters the list down to a results header,
 * and that tapping a row sends a join and finishes the screen. The second checks that one
 * submitted query sends a join for each token. tearDown disconnects the service client and closes
 * the peer, so each test logs in afresh.
 */
package net.eldador.llama.cria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.service.ServiceCria;
import net.eldador.llama.cria.android.util.RoomInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;
import support.TestSupport;
import support.TestSupport.Peer;

@RunWith(RobolectricTestRunner.class)
public class ActivityRoomListTest {
    private ServiceCria service;
    /**
     * Only the first test creates a second client, so this stays null otherwise, hence the check
     * in tearDown.
     */
    private Peer peer;

    @After
    public void tearDown() {
        TestSupport.logout(service);
        if (peer != null) {
            peer.close();
        }
    }

    private ActivityRoomList open() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test reads them.
        return Robolectric.buildActivity(ActivityRoomList.class).setup().get();
    }

    /** The search view of the screen's menuSearch item, from the menu the screen builds. */
    private static SearchView searchView(ActivityRoomList activity) {
        // A fresh menu is filled by the screen's own onCreateOptionsMenu on each call, so each
        // call returns a new SearchView whose query listener acts on the same activity's list.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return (SearchView) menu.findItem(R.id.menuSearch).getActionView();
    }

    /** The rows: headers and room names. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // The adapter is read again on each pass, so the result reflects any filter applied since
        // the last call.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Headers are plain String items and rooms are RoomInfo, so rooms give their name; an
            // item of any other type would throw ClassCastException.
            rows.add(item instanceof RoomInfo ? ((RoomInfo) item).name : (String) item);
        }
        return rows;
    }

    @Test
    public void roomsGroupedFilteredAndJoinedByTap() throws Exception {
        service = TestSupport.login("TestUser");
        service.cria.sendJoinChannel("RoomsActiveD");
        service.cria.sendJoinChannel("RoomsQuietD");
        peer = new Peer("OtherUser").login(true);
        peer.sendJoinChannel("RoomsActiveD");
        // A room's group depends on its member count when the list is made, so this waits until
        // RoomsActiveD has both users and RoomsQuietD exists.
        TestSupport.waitFor(true, () -> StandIns.damn().members("RoomsActiveD") != null
                && StandIns.damn().members("RoomsActiveD").size() == 2 && StandIns.damn().members("RoomsQuietD") != null);
        ActivityRoomList activity = open();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The list the stand-in gives reaches the open screen through its room-list listener.
        service.grabServerRooms();
        // Polling with ui=true runs the main looper, which lets the listener's update reach the
        // adapter.
        TestSupport.waitFor(true, () -> rows(list).contains("RoomsQuietD"));
        List<String> rows = rows(list);
        int quiet = rows.indexOf("QUIET ROOMS");
        assertEquals("ACTIVE ROOMS", rows.get(0));
        // RoomsActiveD, with two members, must sit after the first header and before QUIET ROOMS;
        // RoomsQuietD, with one, after it.
        assertTrue(rows.indexOf("RoomsActiveD") > 0 && rows.indexOf("RoomsActiveD") < quiet);
        assertTrue(rows.indexOf("RoomsQuietD") > quiet);
        assertTrue(rows.indexOf("Lounge") > 0);

        SearchView search = searchView(activity);
        // "roomsa" matches RoomsActiveD ignoring case but not RoomsQuietD or Lounge; passing false
        // filters without submitting.
        search.setQuery("roomsa", false);
        assertEquals(Arrays.asList("RESULTS CONTAINING: ROOMSA", "RoomsActiveD"), rows(list));
        search.setQuery("", false);
        // Clearing the query brings back the full grouped list in the same order as before the
        // search.
        assertEquals(rows, rows(list));

        // The Lounge position comes from the unfiltered rows, which match the list again after the
        // query was cleared.
        shadowOf(list).performItemClick(rows.indexOf("Lounge"));
        TestSupport.waitFor(true, () -> StandIns.damn().received("TestUser").contains("join chat:Lounge\n"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void submittedQueryJoinsRoomsAndPrivateChats() throws Exception {
        service = TestSupport.login("TestUser");
        ActivityRoomList activity = open();
        // An always-true condition still idles the main looper once, so work posted while the
        // screen started runs before the query.
        TestSupport.waitFor(true, () -> true);
        // Passing true submits: "#RoomListA" becomes a room join, "@OtherUser" a private-chat join
        // with TestUser, and bare "RoomListB" a room join.
        searchView(activity).setQuery("#RoomListA @OtherUser  RoomListB", true);
        // Waits on the last token's join, then checks the other two from the same received list.
        TestSupport.waitFor(true, () -> StandIns.damn().received("TestUser").contains("join chat:RoomListB\n"));
        List<String> got = StandIns.damn().received("TestUser");
        assertTrue(got.contains("join chat:RoomListA\n"));
        assertTrue(got.contains("join pchat:OtherUser:TestUser\n"));
        assertTrue(activity.isFinishing());
    }
}
