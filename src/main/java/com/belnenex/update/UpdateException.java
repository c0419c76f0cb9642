/*
 * Carries an update failure as a type code, the name of the method that failed and a message of
 * its own. Each of the three package-private constructors sets the type differently: plain
 * messages are TYPE_NORMAL, and wrapped throwables are TYPE_NETWORK_ERROR for UnknownHostException
 * or TYPE_EXCEPTION otherwise. The third constructor takes an explicit type together with a code
 * and detail, and toString picks its label by type.
 */
package com.belnenex.update;

import java.net.UnknownHostException;

public class UpdateException extends Exception {

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_EXCEPTION = 1;
    public static final int TYPE_HTTP_ERROR = 2;
    public static final int TYPE_SERVER_ERROR = 3;
    public static final int TYPE_NETWORK_ERROR = 4;

    private static final long serialVersionUID = -8197118868537211205L;

    public static final String MSG_APP_KEY_INVALID = "App Key Invalid!";
    public static final String MSG_CHECK_PERIOD_UNREACHED = "Check Period Unreached!";
    public static final String MSG_RENAME_FILE_ERROR = "Rename File Error!";
    /**
     * The MD5 and numbered install messages are format patterns: the MD5 one takes two strings and
     * the install one a single integer.
     */
    public static final String MSG_MD5_CODE_ERROR = "MD5Code Error! (%s vs %s)";

    public static final String MSG_INSTALL_APK_FAILED = "Install Apk Failed! (%d)";
    public static final String MSG_INSTALL_APK_FAILED2 = "Install Apk Failed!";

    public static final String MSG_LOG_FILE_INVALID = "Log File Invalid!";

    private int type;
    private String method;
    /**
     * Kept apart from Throwable's message: the first and third constructors pass no message to
     * super, so getMessage returns null there, while getErrorMessage returns this field.
     */
    private String message;

    UpdateException(String method, String message) {
        type = TYPE_NORMAL;
        this.method = method;
        this.message = message;
    }

    UpdateException(String method, Throwable t) {
        super(t);
        type = t instanceof UnknownHostException ? TYPE_NETWORK_ERROR : TYPE_EXCEPTION;
        this.method = method;
        message = t.getMessage();
    }

    UpdateException(int type, String method, int code, String msg, String detail) {
        this.type = type;
        this.method = method;
        // For example, code 5, msg "bad" and detail "x" give three tab-indented lines: code='5',
        // message='bad', detail='x'.
        message = "\n\tcode='" + code + "',\n\tmessage='" + msg + "',\n\tdetail='" + detail + "'";
    }

    public int getType() {
        return type;
    }

    public String getMethod() {
        return method;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        String s;
        switch (type) {
            case TYPE_NORMAL:
                s = "UpdateNormalError {" + "method = '" + method + "', message = '" + message + "'}";
                break;

            case TYPE_HTTP_ERROR:
                s = "UpdateHttpError {" + "method = '" + method + "', message = '" + message + "'}";
                break;

            case TYPE_SERVER_ERROR:
                s = "UpdateServerError {" + message + "\n}";
                break;

            case TYPE_NETWORK_ERROR:
                s = "UpdateNetworkError {" + "method = '" + method + "', message = '" + message + "'}";
                break;

            // TYPE_EXCEPTION has no case of its own and lands here along with unknown types.
            default:
                s = "UpdateException {" + "type = " + type + ", method = '" + method + "', message = '" + message + "'}";
                break;
        }
        return s;
    }
}
