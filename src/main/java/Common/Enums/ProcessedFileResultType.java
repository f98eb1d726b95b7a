/*
 * Keys of ProcessedFile results; Hash is the only constant.
 */
package Common.Enums;

public enum ProcessedFileResultType {
    Hash
}
