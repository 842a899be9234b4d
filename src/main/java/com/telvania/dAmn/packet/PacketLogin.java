package com.telvania.dAmn.packet;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.AuthType;
import com.telvania.dAmn.util.enumeration.ClientStatus;

/**
 * Class - PacketLogin
 * 
 * This class is used to handle logins.
 * 
 * @see PacketHandler
 */
public final class PacketLogin extends PacketHandler
{
    /**
     * Creates an empty PacketLogin object.
     */
    public PacketLogin()
    {
        super("login");
    }// end public PacketLogin()

    /**
     * 
     * @see com.telvania.dAmn.packet.PacketHandler#onPacket(com.telvania.dAmn.packet.Packet)
     */
    @Override
    public final void onPacket(final Packet pkt) throws Exception
    {
        // Used for a repeat failure, so two failures in a row end without a reconnect.
        boolean reconnectFallback = false;

        if (pkt.getArg("e").equals("ok"))
        {
            // The parameter carries the name the server logged in.
            this.getClient().setUserName(pkt.getParam());

            if (!pkt.isHidden())
            {
                this.getClient().print("Logged in as " + pkt.getParam() + ".");
            }

            // The status is set before rejoining, so the saved channels are joined in the
            // logged-on state.
            this.getClient().setStatus(ClientStatus.LOGGED_ON);

            if (this.getClient().savedChannels != null)
            {
                for (Channel channel : this.getClient().savedChannels)
                {
                    this.getClient().sendJoinChannel(channel);
                }// end for all channels in savedChannels
            }// end if savedChannels is not null

            // Clears the flag so that a later failure gets one reconnect again.
            this.getClient().loginFailedOnce = false;
            this.getClient().onLogin();
        } else
        {
            // A hidden failure is not printed but is handled all the same.
            if (!pkt.isHidden())
            {
                this.getClient().print("Login failed. " + pkt.getArg("e"));
            }
            // OAuth2 logins always reconnect after a failure.
            if (this.getClient().getAuthType() == AuthType.OAUTH2)
            {
                this.getClient().forceDisconnect("Login Failed.", true);
            } else
            {
                // only reconnect if the login has not failed before
                this.getClient().forceDisconnect("Login Failed.",
                        this.getClient().loginFailedOnce ? reconnectFallback
                                : true);
            }
            this.getClient().onLoginFail();
            // Set after onLoginFail, so the callback still sees the previous value.
            this.getClient().loginFailedOnce = true;
        }
    }
}
