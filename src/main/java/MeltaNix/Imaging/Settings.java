package MeltaNix.Imaging;

import Hashing.HashType;

import java.io.Serializable;
import java.util.EnumSet;

public class Settings implements Serializable {
    public Pass[] Passes() {
        return new Pass[0];
    }

    public boolean IsHashingEnabled() {
        return false;
    }

    public EnumSet<HashType> HashTypes() {
        return EnumSet.noneOf(HashType.class);
    }

    public boolean AnalyseSignatures() {
        return false;
    }

    public Object SignatureTree() {
        return null;
    }

    public boolean FillWithUnreadablePattern() {
        return false;
    }

    public String UnreadablePattern() {
        return null;
    }

    public boolean UseReadLong() {
        return false;
    }

    public short MaxConsecutivePowerCycles() {
        return 1;
    }

    public int GlobalWaitReadyTimeout() {
        return 0;
    }

    public ConsecutiveErrorAction[] ErrorActions() {
        return null;
    }
}
