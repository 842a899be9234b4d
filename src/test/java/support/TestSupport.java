package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.telvania.dAmn.dAmnClient;
import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.ServerInfo;
import com.telvania.dAmn.util.enumeration.AuthType;
import com.telvania.dAmn.util.enumeration.ClientStatus;
import com.telvania.dAmn.util.enumeration.PropertyType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.eldador.llama.cria.android.service.ServiceCria;
import net.eldador.llama.cria.android.util.licensing.License;
import net.eldador.llama.cria.android.util.licensing.LicenseType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandIns;

/**
 * Shared by the tests: the host's part of binding ServiceCria, the LITE licence that
 * startApplication() gives the lite package, a client logged in to the dAmn stand-in the way the
 * login screens do it, and a plain second client for the other users.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Polls the condition for up to 10 s; under Robolectric pass ui=true to run the main looper too. */
    public static void waitFor(boolean ui, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (ui) {
                ShadowLooper.idleMainLooper();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (ui) {
            ShadowLooper.idleMainLooper();
        }
    }

    /** Creates the service and lets bindService hand out its binder, as Android would. */
    public static ServiceCria bindService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceCria service = Robolectric.setupService(ServiceCria.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceCria.class),
                service.onBind(new Intent(app, ServiceCria.class)));
        service.setLicense(new License(LicenseType.LITE, 0));
        return service;
    }

    /** Binds the service and logs the user in through initCria, as the login screens do. */
    public static ServiceCria login(String user) throws Exception {
        StandIns.start();
        final ServiceCria service = bindService();
        Application app = RuntimeEnvironment.getApplication();
        service.userName = user;
        service.authToken = StandIns.damn().issueToken(user);
        service.serverName = "chat.deviantart.com";
        service.serverType = ServerInfo.Type.DAMN;
        service.initCria(app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
        waitFor(true, () -> service.cria.getStatus() == ClientStatus.LOGGED_ON);
        return service;
    }

    /** Stops the service's client without reconnecting. */
    public static void logout(ServiceCria service) {
        if (service != null && service.cria != null) {
            service.cria.setCanReconnect(false);
            service.cria.forceDisconnect(null, false);
        }
    }

    /** Whether the service still holds the screen as an activity or a channel-list listener. */
    public static boolean registered(ServiceCria service, Object screen) throws Exception {
        for (String name : new String[] {"activities", "channelListListeners"}) {
            Field field = ServiceCria.class.getDeclaredField(name);
            field.setAccessible(true);
            if (((List<?>) field.get(service)).contains(screen)) {
                return true;
            }
        }
        return false;
    }

    /** The text of a channel's page body, tags dropped. */
    public static String pageText(ServiceCria service, String channelName) {
        return service.getBufferedChat(channelName).replaceAll("(?s)^.*?<body[^>]*>|<[^>]*>", "");
    }

    /** A plain dAmn client for the other users; it keeps every line it prints. */
    public static class Peer extends dAmnClient {
        public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

        public Peer(String user) throws Exception {
            super("Peer", "1.0");
            StandIns.start();
            killPostDisconnect = false;
            setAuthType(AuthType.STATIC_TOKEN);
            setUserName(user);
            setUserDamnToken(StandIns.damn().issueToken(user));
        }

        /** Starts the client and waits until it is logged on. */
        public Peer login(boolean ui) {
            start();
            waitFor(ui, () -> getStatus() == ClientStatus.LOGGED_ON);
            return this;
        }

        public void close() {
            setCanReconnect(false);
            willAutoReconnect = false;
            forceDisconnect(null, false);
        }

        public boolean printed(String text) {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.contains(text)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void print(Object output) {
            lines.add(String.valueOf(output));
        }

        @Override
        public synchronized void printChat(Channel channel, String user, String msg) {
            lines.add(channel + " <" + user + "> " + msg);
        }

        @Override
        public synchronized void printChatAction(Channel channel, String user, String msg) {
            lines.add(channel + " * " + user + " " + msg);
        }

        @Override
        public void onUpdateProperties(PropertyType propertyType, Channel channel) {
        }

        @Override
        public void onAddTab(Channel channel) {
        }

        @Override
        protected void onStatusChange(com.telvania.dAmn.util.enumeration.ClientStatus connectState) {
        }
    }
}
