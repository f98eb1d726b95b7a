package MeltaNix.Imaging;

public abstract class RemoteTarget implements ATADevices.ReadWriteable {
    public boolean IsE01File() {
        return false;
    }
}
