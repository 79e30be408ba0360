// Stand-in for the platform's general error codes: one instance each, the caller's text is the message.
package kd.bos.exception;

public final class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos.bOS", "%s");
    public static final ErrorCode dataSource = new ErrorCode("bos.dataSource", "%s");
    public static final ErrorCode dbOverMaxCount = new ErrorCode("bos.dbOverMaxCount", "%s");
    public static final ErrorCode jSONParsing = new ErrorCode("bos.jSONParsing", "%s");
    public static final ErrorCode nullError = new ErrorCode("bos.nullError", "%s");
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "%s");
    public static final ErrorCode parse = new ErrorCode("bos.parse", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sQL", "%s");
    public static final ErrorCode sQLDuplicateKey = new ErrorCode("bos.sQLDuplicateKey", "%s");
    public static final ErrorCode sQLRWTimeOut = new ErrorCode("bos.sQLRWTimeOut", "%s");
    public static final ErrorCode sQLTableNotExist = new ErrorCode("bos.sQLTableNotExist", "%s");
    public static final ErrorCode sQLTranslate = new ErrorCode("bos.sQLTranslate", "%s");
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");

    private BosErrorCode() {
    }
}
