/*
 * Supported hash types, each holding its standard MessageDigest algorithm name.
 */
package Hashing;

public enum HashType {
    MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256");

    private final String __Algorithm;

    HashType(String algorithm) {
        __Algorithm = algorithm;
    }

    /**
     * Name of the algorithm in java.security
     */
    public String Algorithm() {
        return __Algorithm;
    }
}
