package net.eldador.llama.cria.android.util.auth.oauth2;

/**
 * A saved dAmn account: its user name and the OAuth2 client code and refresh token that log it in
 * again.
 */
public class AccountData {

    private String name;
    private String clientCode;
    private String refreshToken;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
