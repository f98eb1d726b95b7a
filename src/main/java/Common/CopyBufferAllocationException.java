package Common;

/**
 * Ни один буфер пула не освободился вовремя
 */
public class CopyBufferAllocationException extends RuntimeException {
    public CopyBufferAllocationException(String message) {
        super(message);
    }
}
