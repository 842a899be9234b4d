/*
 * Holds one chat room's name, description, owner and user count, given directly or read from a
 * JSON object.
 */
package net.eldador.llama.cria.android.util;

import org.json.JSONObject;

public final class RoomInfo {

  public String description;
  public String name;
  public int numUsers;
  public String owner;

  public RoomInfo(String name) {
    this.name = name;
    description = null;
    owner = null;
    numUsers = 0;
  }

  public RoomInfo(String name, String description, String owner, int numUsers) {
    this.name = name;
    this.description = description;
    this.owner = owner;
    this.numUsers = numUsers;
  }

  public RoomInfo(JSONObject info) throws Exception {
    fromJSON(info);
  }

  /**
   * Reads the keys chatname, description, owner and usercount; a missing or mistyped key throws,
   * and the JSON constructor passes that on.
   */
  public final void fromJSON(JSONObject info) throws Exception {
    name = info.getString("chatname");
    description = info.getString("description");
    owner = info.getString("owner");
    numUsers = info.getInt("usercount");
  }
}
