package Hashing;

import java.io.Serializable;
import java.util.EnumMap;

/**
 * Checksums of a hashed range, each with the calculator index the client gave for its type
 */
public class ChecksumCollection implements Serializable {
    private final EnumMap<HashType, String> __Checksums = new EnumMap<>(HashType.class);
    private final EnumMap<HashType, Integer> __CalculatorIndexes = new EnumMap<>(HashType.class);

    public void Add(int calculatorIndex, HashType hashType, String checksum) {
        __CalculatorIndexes.put(hashType, calculatorIndex);
        __Checksums.put(hashType, checksum);
    }

    public String Checksum(HashType hashType) {
        return __Checksums.get(hashType);
    }

    public int CalculatorIndex(HashType hashType) {
        return __CalculatorIndexes.get(hashType);
    }
}
