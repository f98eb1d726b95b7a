/*
 * Serializable value whose four final fields are set once in the constructor and only read through
 * getters.
 */
package Common;

import Common.Enums.ATAResult;

import java.io.Serializable;

/**
 * Результат проверки блока: первый LBA, число секторов, результат и время в мс
 */
public class ATAResultWithData implements Serializable {
    private final long __LBA;
    /**
     * An int here, unlike Block's long count.
     */
    private final int __LBCount;
    private final ATAResult __Result;
    private final long __Time;

    public ATAResultWithData(long lba, int lbCount, ATAResult result, long time) {
        __LBA = lba;
        __LBCount = lbCount;
        __Result = result;
        __Time = time;
    }

    public long LBA() {
        return __LBA;
    }

    public int LBCount() {
        return __LBCount;
    }

    public ATAResult Result() {
        return __Result;
    }

    public long Time() {
        return __Time;
    }
}
