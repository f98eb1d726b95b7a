/*
 * Kinds of per-file processing; CalculateHash is the only constant.
 */
package Common.Enums;

public enum ProcessWithFilesType {
    CalculateHash
}
