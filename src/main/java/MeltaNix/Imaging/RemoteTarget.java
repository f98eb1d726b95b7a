/*
 * Implements ReadWriteable for an imaging target that exists only as a file name on the client,
 * turning each write into a packet on the current TCP connection. Reads throw, Channel and
 * Location return null, power and reset do nothing, and WaitRDY always reports ready.
 */
package MeltaNix.Imaging;

import ATADevices.ATADeviceException;
import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.IOMode;
import ATADevices.HDDChannel;
import ATADevices.ReadWriteable;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import Communication.CommandPacket;
import Communication.Tcp.TcpPacketManager;

import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * A target file on the client's side: written blocks go to the client, which writes them into it.
 * It has no channel, power or reads.
 */
public class RemoteTarget implements ReadWriteable
{
    private final String __FileName;
    /**
     * Only reported by IsE01File; the write packets carry no format flag.
     */
    private final boolean __IsE01File;

    public RemoteTarget(String fileName, boolean isE01File)
    {
        Preconditions.checkNotNull(fileName);
        __FileName = fileName;
        __IsE01File = isE01File;
    }

    public boolean IsE01File()
    {
        return __IsE01File;
    }

    /**
     * Sends "RemoteTargetBlock" (file name, LBA, sector count, buffer) to the client
     */
    @Override
    public SCSIResultWithData WriteSectors(CopyBuffer buffer, long lba, int count, int timeout)
    {
        try
        {
            TcpPacketManager.Instance().Send(new CommandPacket("RemoteTargetBlock",
                    new Object[]{__FileName, lba, count, buffer}));
            // Success only means the packet was written to the socket; no reply from the client is
            // awaited.
            return new SCSIResultWithData(SCSIResult.scsiOk);
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError(ex);
            // Also reached when no client is connected, since Send throws IOException in that
            // case.
            return new SCSIResultWithData(SCSIResult.scsiError);
        }
    }

    @Override
    public CopyBuffer ReadSectors(Block block, IOMode mode, int timeout, boolean useReadLong)
            throws ATADeviceException
    {
        throw new ATADeviceException("Remote target is write-only");
    }

    @Override
    public HDDChannel Channel()
    {
        // No local channel exists behind this target, so null is returned.
        return null;
    }

    @Override
    public ATADeviceLocation Location()
    {
        return null;
    }

    @Override
    public void SetPower(boolean on)
    {
    }

    @Override
    public void Reset()
    {
    }

    @Override
    public ATAResult WaitRDY(int timeout)
    {
        return ATAResult.ataOk;
    }
}
