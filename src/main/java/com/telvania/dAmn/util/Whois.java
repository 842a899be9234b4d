/*
 * Public-field holder for one user lookup result: identity strings plus one WhoisConnection entry
 * per connection.
 */
package com.telvania.dAmn.util;

import java.util.ArrayList;

public final class Whois {
    public String userName;

    public String realName;

    public String typeName;

    public String gpc;

    public String symbol;

    public String userIcon;

    public ArrayList<WhoisConnection> connections = new ArrayList<WhoisConnection>();
}
