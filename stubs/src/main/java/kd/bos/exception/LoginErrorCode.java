// Stand-in for the platform's login error codes: one instance each.
package kd.bos.exception;

public final class LoginErrorCode {

    public static final ErrorCode loginBizException = new ErrorCode("login.loginBizException", "%s");
    public static final ErrorCode loginConfigMissingKey = new ErrorCode("login.loginConfigMissingKey",
            "missing configuration key: %s");
    public static final ErrorCode loginMCServerFailed = new ErrorCode("login.loginMCServerFailed", "%s");
    public static final ErrorCode loginWrongAccountException = new ErrorCode("login.loginWrongAccountException",
            "%s");

    private LoginErrorCode() {
    }
}
