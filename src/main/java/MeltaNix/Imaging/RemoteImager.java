package MeltaNix.Imaging;

import ATADevices.IntermediateResult;

import Common.Block;
import Common.Enums.SCSIResult;

import Communication.CommandPacket;

import MeltaNix.Communication.CommandPacketRouter;

import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * The client's side of an imaging: the client keeps the imaging map, gives the next block and
 * takes each processed block with the log lines gathered since the last report
 */
class RemoteImager
{
    private static final int ANSWER_TIMEOUT = 60000;
    protected final CommandPacketRouter __Router;
    private ImagerState __State;
    private int __ReportedLogLines;

    RemoteImager(CommandPacketRouter router)
    {
        __Router = router;
    }

    /**
     * @return the next block, or null at the end of the pass
     */
    Block FindNextBlock(boolean reverse)
    {
        return (Block) Ask("FindNextBlock", reverse);
    }

    void BlockProcessed(SCSIResult result, long lba, long count)
    {
        Tell("BlockProcessed", result, lba, count);
    }

    void OnProceedToNextPass()
    {
        Tell("OnProceedToNextPass");
    }

    int FacedErrors()
    {
        return (Integer) Ask("FacedErrors");
    }

    synchronized void SetImagerState(ImagerState state)
    {
        __State = state;
        __ReportedLogLines = 0;
    }

    private Object Ask(String name, Object... arguments)
    {
        CommandPacket answer = __Router.Ask(new CommandPacket(name, arguments), ANSWER_TIMEOUT);
        Preconditions.checkState(answer != null, "No answer to %s", name);
        return answer.Arguments()[0];
    }

    /**
     * Sends the arguments and, as the last one, the log lines not reported yet
     */
    private synchronized void Tell(String name, Object... arguments)
    {
        IntermediateResult[] log = __State.FlushLog();
        Object[] packet = Arrays.copyOf(arguments, arguments.length + 1);
        packet[arguments.length] = Arrays.copyOfRange(log, __ReportedLogLines, log.length);
        __ReportedLogLines = log.length;
        __Router.SendToLargeChannel(new CommandPacket(name, packet));
    }
}
