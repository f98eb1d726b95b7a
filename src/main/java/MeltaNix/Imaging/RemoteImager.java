package MeltaNix.Imaging;

import Common.Block;
import Common.Enums.SCSIResult;

import MeltaNix.Communication.CommandPacketRouter;

class RemoteImager {
    protected final CommandPacketRouter __Router;

    RemoteImager(CommandPacketRouter router) {
        __Router = router;
    }

    Block FindNextBlock(boolean reverse) {
        return null;
    }

    void BlockProcessed(SCSIResult result, long lba, long count) {
    }

    void OnProceedToNextPass() {
    }

    int FacedErrors() {
        return 0;
    }

    void SetImagerState(ImagerState state) {
    }
}
