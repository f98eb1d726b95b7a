package MeltaNix.Communication;

import MeltaNix.DrivesMediatorStub;

/**
 * A stub for CommandPacketRouter for testing purposes
 */
public class CommandPacketRouterStub extends CommandPacketRouter
{

    public CommandPacketRouterStub()
    {

        // Overrides the mediator that the base constructor set, replacing it with
        // DrivesMediatorStub.
        __DrivesMediator = new DrivesMediatorStub();
    }
}
