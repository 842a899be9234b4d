package com.telvania.dAmn.util;

/**
 * Representation of a user.
 */
public class User {

    public String gpc;

    public String privClass;

    public String symbol;

    public String realname;

    public String avatar;

    public String typename;

    public String name;

    /**
     * Constructs a <code>User</code> object with defined <code>name</code> value.
     * 
     * @param userName
     *            The user's username.
     */
    public User(String userName) {
        name = userName;
    }

    public final boolean comesBefore(User user) {
        return Util.comesBefore(name.toLowerCase(), user.name.toLowerCase());
    }
}
