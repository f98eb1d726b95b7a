/*
 * ATA outcome codes; ATADisk.WaitRDY returns ataUserAborted while aborted.
 */
package Common.Enums;

public enum ATAResult {
    ataOk, ataUserAborted, ataRDYTimeout, ataError, ataTimeout
}
