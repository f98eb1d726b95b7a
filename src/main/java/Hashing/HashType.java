package Hashing;

public enum HashType {
    MD5, SHA1, SHA256
}
