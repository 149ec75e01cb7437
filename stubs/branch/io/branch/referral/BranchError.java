/*
 * Stand-in for the Branch SDK's error type (see Branch.java): a message and a code.
 */
package io.branch.referral;

public class BranchError {

    public static final int ERR_INVALID_LINK = -1;

    private final String message;

    private final int errorCode;

    public BranchError(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
