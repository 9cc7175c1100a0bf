// Stand-in for the talrevex-boot framework: a business error that a remote service answers with.
package cn.com.talrevex.boot.exception;

public class BizException extends Exception {

    public BizException(String message) {
        super(message);
    }
}
