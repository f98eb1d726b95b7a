/*
 * Fill modes of FillCopyBufferWithPattern: a repeated hex pattern or per-sector LBA.
 */
package Common.Enums;

public enum FillType {
    Pattern, LBANumber
}
