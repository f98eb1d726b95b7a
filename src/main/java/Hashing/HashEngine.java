/*
 * Keeps one MessageDigest per requested hash type and feeds them all the same bytes. Start must
 * run before Update; it creates fresh digests and clears earlier results. Each Update clones every
 * digest first, so RollbackState can restore the state from before the latest update. Stop
 * finishes the digests into hex strings and empties the live map, after which GetChecksum returns
 * the stored strings.
 */
package Hashing;

import Common.Buffers.CopyBuffer;

import com.google.common.base.Preconditions;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HexFormat;

/**
 * Checksums of several hash types over the same data; RollbackState takes back the last update
 */
public class HashEngine {
    private final EnumSet<HashType> __HashTypes;
    private final EnumMap<HashType, MessageDigest> __Digests = new EnumMap<>(HashType.class);
    private final EnumMap<HashType, MessageDigest> __PreviousDigests = new EnumMap<>(HashType.class);
    private final EnumMap<HashType, String> __Checksums = new EnumMap<>(HashType.class);

    public HashEngine(EnumSet<HashType> hashTypes) {
        Preconditions.checkNotNull(hashTypes);
        // Copied so later changes to the caller's set do not change which digests Start creates.
        __HashTypes = EnumSet.copyOf(hashTypes);
    }

    public synchronized void Start() {
        __Digests.clear();
        __PreviousDigests.clear();
        __Checksums.clear();
        try {
            for (HashType hashType : __HashTypes) {
                __Digests.put(hashType, MessageDigest.getInstance(hashType.Algorithm()));
            }
        } catch (GeneralSecurityException ex) {
            // Rethrown unchecked; digests already created for earlier types in the loop stay in
            // the map.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Finishes the checksums; GetChecksum keeps returning them
     */
    public synchronized void Stop() {
        for (HashType hashType : __Digests.keySet()) {
            __Checksums.put(hashType, HexFormat.of().formatHex(__Digests.get(hashType).digest()));
        }
        __Digests.clear();
        __PreviousDigests.clear();
    }

    /**
     * Hashes the first length bytes of the buffer
     */
    public synchronized void Update(CopyBuffer buffer, int length) {
        Preconditions.checkNotNull(buffer);
        // Empty means Start has not run, Stop already ran, or no hash types were given.
        Preconditions.checkState(!__Digests.isEmpty(), "HashEngine is not started");
        for (HashType hashType : __Digests.keySet()) {
            MessageDigest digest = __Digests.get(hashType);
            // Only one snapshot per type is kept, so a rollback undoes just the most recent
            // Update.
            __PreviousDigests.put(hashType, Clone(digest));
            digest.update(buffer.Data().slice(0, length));
        }
    }

    public synchronized void RollbackState() {
        __Digests.putAll(__PreviousDigests);
        // Cleared so a second rollback in a row restores nothing.
        __PreviousDigests.clear();
    }

    /**
     * Lower-case hex; before Stop, the checksum of the data hashed so far
     */
    public synchronized String GetChecksum(HashType hashType) {
        Preconditions.checkArgument(__HashTypes.contains(hashType), "Not calculated: %s", hashType);
        MessageDigest digest = __Digests.get(hashType);
        // Before Stop a clone is finished so the live digest keeps accumulating; after Stop the
        // stored string is returned, or null if Start never ran.
        return digest == null ? __Checksums.get(hashType) : HexFormat.of().formatHex(Clone(digest).digest());
    }

    private static MessageDigest Clone(MessageDigest digest) {
        try {
            return (MessageDigest) digest.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
