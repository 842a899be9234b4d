/*
 * Public-field record for one connection: idle time, online time and its channel names.
 */
package com.telvania.dAmn.util;

import java.util.ArrayList;

public class WhoisConnection {
    public long timeIdle;

    public long timeOnline;

    public ArrayList<String> channels = new ArrayList<String>();
}
