package Common;

/**
 * Диапазон секторов вместе с их данными
 */
public class BlockWithData extends Block {
    private final byte[] __Data;

    public BlockWithData(long lba, long lbCount, byte[] data) {
        super(lba, lbCount);
        __Data = data;
    }

    public byte[] GetData() {
        return __Data;
    }
}
