package jp.quatenex.linecamera.android.common.billing;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The device's proof sent with a purchase-history request: its SNO and the time of the request.
 * Stand-in: the server's key is not part of the project, so the param is sealed with plain Base64.
 */
public class SecureReturnParam {
    private final String sno;
    private final long time;

    public SecureReturnParam(String sno) {
        this.sno = sno;
        this.time = System.currentTimeMillis();
    }

    public String getEncryptedReturnParam() {
        String plain = sno + ":" + time;
        return Base64.encodeToString(plain.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
