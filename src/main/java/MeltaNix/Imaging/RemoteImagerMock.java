package MeltaNix.Imaging;

import MeltaNix.Communication.CommandPacketRouter;

class RemoteImagerMock extends RemoteImager {
    RemoteImagerMock(CommandPacketRouter router, Settings settings) {
        super(router);
    }
}
