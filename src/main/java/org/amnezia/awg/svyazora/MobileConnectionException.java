package org.amnezia.awg.svyazora;

public final class MobileConnectionException extends IllegalStateException {

    public final MobileErrorCode code;
    public final MobileDiagnosticStage stage;

    /**
     * Bit 2 of mask drops the cause and bit 4 drops the stage, passing null instead. For example,
     * mask 6 keeps only the code.
     */
    public MobileConnectionException(MobileErrorCode code, Throwable cause, MobileDiagnosticStage mobileDiagnosticStage, int mask) {
        this(code, (mask & 2) != 0 ? null : cause, (mask & 4) != 0 ? null : mobileDiagnosticStage);
    }

    public MobileConnectionException(MobileErrorCode mobileErrorCode, Throwable cause, MobileDiagnosticStage mobileDiagnosticStage) {
        // The message is the code's enum name, so a null code throws here.
        super(mobileErrorCode.name(), cause);
        this.code = mobileErrorCode;
        this.stage = mobileDiagnosticStage;
    }
}
