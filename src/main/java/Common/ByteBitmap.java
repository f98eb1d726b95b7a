package Common;

/**
 * Битовая карта до 64 элементов (например, по одному биту на диск)
 */
public class ByteBitmap {
    private long __Map;
    private final int __Size;

    /**
     * @param init биты начального значения; (byte) -1 выставляет все биты
     */
    public ByteBitmap(byte init, int size) {
        __Size = size;
        __Map = init & (size >= 64 ? -1L : (1L << size) - 1);
    }

    public ByteBitmap(int size) {
        this((byte) 0, size);
    }

    public long GetMap() {
        return __Map;
    }

    public boolean GetBit(int index) {
        return (__Map & (1L << index)) != 0;
    }

    public void SetBit(int index, boolean value) {
        __Map = value ? __Map | (1L << index) : __Map & ~(1L << index);
    }

    public int GetSize() {
        return __Size;
    }
}
