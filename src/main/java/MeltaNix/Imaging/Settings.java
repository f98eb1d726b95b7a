/*
 * Holds the parameters of one imaging as the client gives them. The source drive, the target
 * drives or target file, the inclusive LBA range and the passes are fixed by the constructor,
 * which checks them. The optional features are set later through setters and start from defaults.
 * Hashing is on when the hash type set is not empty. Signature analysis and pattern fill are on
 * when their tree or pattern is not null. Getters hand out the stored arrays, set and map
 * themselves, so callers share them.
 */
package MeltaNix.Imaging;

import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parameters of an imaging, given by the client
 */
public class Settings implements Serializable
{
    private final int __Source;
    private final int[] __Targets;
    private final String __TargetFile;
    private final boolean __IsTargetFileE01;
    private final long __StartLBA;
    private final long __EndLBA;
    private final Pass[] __Passes;
    /**
     * Starts empty, so hashing is off until SetHashTypes is given at least one type.
     */
    private EnumSet<HashType> __HashTypes = EnumSet.noneOf(HashType.class);
    /**
     * Null means no signature analysis, and AnalyseSignatures reports exactly that.
     */
    private TreeMap<String, byte[]> __SignatureTree;
    private String __UnreadablePattern;
    private boolean __UseReadLong;
    /**
     * Defaults to 3 until SetMaxConsecutivePowerCycles replaces it.
     */
    private short __MaxConsecutivePowerCycles = 3;
    /**
     * Defaults to 30000 until SetGlobalWaitReadyTimeout replaces it.
     */
    private int __GlobalWaitReadyTimeout = 30000;
    /**
     * Starts as an empty array rather than null, so ErrorActions can be iterated without a null
     * check.
     */
    private ConsecutiveErrorAction[] __ErrorActions = new ConsecutiveErrorAction[0];

    /**
     * @param source source drive number
     * @param targets target drive numbers
     * @param targetFile client-side target file, or null
     * @param startLBA first sector of the range
     * @param endLBA last sector of the range (inclusive)
     */
    public Settings(int source, int[] targets, String targetFile, boolean isTargetFileE01,
                    long startLBA, long endLBA, Pass... passes)
    {
        Preconditions.checkNotNull(targets);
        // Both ends are inclusive, so start equal to end is a one-sector range. For example,
        // 10..10 passes and covers one sector, while 11..10 or a negative start throws
        // IllegalArgumentException.
        Preconditions.checkArgument(startLBA >= 0 && endLBA >= startLBA);
        // At least one pass is required; calling with no passes throws IllegalArgumentException.
        Preconditions.checkArgument(passes.length > 0);
        __Source = source;
        __Targets = targets;
        __TargetFile = targetFile;
        __IsTargetFileE01 = isTargetFileE01;
        __StartLBA = startLBA;
        __EndLBA = endLBA;
        __Passes = passes;
    }

    public int Source()
    {
        return __Source;
    }

    public int[] Targets()
    {
        return __Targets;
    }

    public String TargetFile()
    {
        return __TargetFile;
    }

    public boolean IsTargetFileE01()
    {
        return __IsTargetFileE01;
    }

    public long StartLBA()
    {
        return __StartLBA;
    }

    public long EndLBA()
    {
        return __EndLBA;
    }

    public Pass[] Passes()
    {
        return __Passes;
    }

    public boolean IsHashingEnabled()
    {
        return !__HashTypes.isEmpty();
    }

    public EnumSet<HashType> HashTypes()
    {
        return __HashTypes;
    }

    public void SetHashTypes(EnumSet<HashType> hashTypes)
    {
        // The set is copied, so later changes to the caller's set do not reach these settings.
        // Passing an empty EnumSet is accepted and turns hashing off.
        __HashTypes = EnumSet.copyOf(hashTypes);
    }

    public boolean AnalyseSignatures()
    {
        return __SignatureTree != null;
    }

    /**
     * Signature names with the bytes a sector starts with
     */
    public TreeMap<String, byte[]> SignatureTree()
    {
        return __SignatureTree;
    }

    public void SetSignatureTree(Map<String, byte[]> signatureTree)
    {
        // The map is copied into a TreeMap, which orders the signature names. The byte arrays
        // themselves are shared with the caller. A null map throws, so this setter cannot turn
        // signature analysis back off.
        __SignatureTree = new TreeMap<>(signatureTree);
    }

    public boolean FillWithUnreadablePattern()
    {
        return __UnreadablePattern != null;
    }

    /**
     * Hex string that fills unreadable sectors, or null for no fill
     */
    public String UnreadablePattern()
    {
        return __UnreadablePattern;
    }

    public void SetUnreadablePattern(String pattern)
    {
        // Passing null turns the fill off again, because FillWithUnreadablePattern tests for null.
        __UnreadablePattern = pattern;
    }

    public boolean UseReadLong()
    {
        return __UseReadLong;
    }

    public void SetUseReadLong(boolean useReadLong)
    {
        __UseReadLong = useReadLong;
    }

    public short MaxConsecutivePowerCycles()
    {
        return __MaxConsecutivePowerCycles;
    }

    public void SetMaxConsecutivePowerCycles(short count)
    {
        __MaxConsecutivePowerCycles = count;
    }

    public int GlobalWaitReadyTimeout()
    {
        return __GlobalWaitReadyTimeout;
    }

    public void SetGlobalWaitReadyTimeout(int timeout)
    {
        __GlobalWaitReadyTimeout = timeout;
    }

    public ConsecutiveErrorAction[] ErrorActions()
    {
        return __ErrorActions;
    }

    public void SetErrorActions(ConsecutiveErrorAction... errorActions)
    {
        __ErrorActions = errorActions;
    }
}
