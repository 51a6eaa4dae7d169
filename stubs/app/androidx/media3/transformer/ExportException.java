/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.transformer;

public final class ExportException extends Exception {
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
    public static final int ERROR_CODE_ENCODING_FAILED = 4003;

    public final int errorCode;

    public ExportException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCodeName() {
        return errorCode == ERROR_CODE_IO_UNSPECIFIED ? "ERROR_CODE_IO_UNSPECIFIED" : "ERROR_CODE_ENCODING_FAILED";
    }
}
