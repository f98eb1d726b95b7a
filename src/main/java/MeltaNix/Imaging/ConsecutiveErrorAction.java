package MeltaNix.Imaging;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Represents action that must be executed when specified count of consecutive
 * errors occurred
 */
public final class ConsecutiveErrorAction implements Serializable
{
    private final Action __Action;
    private final int __ErrorCount;

    /**
     * errorCount is not validated. Imager uses it as a modulo divisor, so it must be non-zero.
     */
    public ConsecutiveErrorAction(Action action, int errorCount)
    {
        Preconditions.checkNotNull(action);

        __Action = action;
        __ErrorCount = errorCount;
    }

    public Action Action()
    {
        return __Action;
    }

    public int ErrorCount()
    {
        return __ErrorCount;
    }
}
