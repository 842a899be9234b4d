// Stand-in for the Play licensing library's AESObfuscator (not served here): holds nothing, since
// no licence response is ever stored.
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
