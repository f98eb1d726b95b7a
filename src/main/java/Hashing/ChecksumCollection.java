package Hashing;

import java.io.Serializable;

public class ChecksumCollection implements Serializable {
}
