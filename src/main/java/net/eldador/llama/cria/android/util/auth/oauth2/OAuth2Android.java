/*
 * Android subclass of OAuth2 that does its Base64 encoding with the platform's android.util.Base64
 * class.
 */
package net.eldador.llama.cria.android.util.auth.oauth2;

import android.util.Base64;

import com.telvania.dAmn.util.auth.oauth2.OAuth2;

public class OAuth2Android extends OAuth2 {

    @Override
    public String grabAuthToken() throws Exception {
        // NOT IMPLEMENTED
        return null;
    }

    @Override
    protected final String base64(String txt) {
        return Base64.encodeToString(txt.getBytes(), Base64.DEFAULT);
    }
}
