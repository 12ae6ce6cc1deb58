/*
 * An unchecked exception that carries a mobile error code and an optional diagnostic stage, with
 * the code's name as its message.
 */
package org.amnezia.awg.svyazora;

public final class MobileConnectionException extends IllegalStateException {

    public final MobileErrorCode code;
    public final MobileDiagnosticStage stage;

    /**
     * Bit 2 of mask drops cause to null and bit 4 drops stage. For example, mask 6 keeps only the
     * code, and mask 0 passes both through.
     */
    public MobileConnectionException(MobileErrorCode code, Throwable cause, MobileDiagnosticStage stage, int mask) {
        this(code, (mask & 2) != 0 ? null : cause, (mask & 4) != 0 ? null : stage);
    }

    public MobileConnectionException(MobileErrorCode code, Throwable cause, MobileDiagnosticStage stage) {
        super(code.name(), cause);
        this.code = code;
        this.stage = stage;
    }
}
