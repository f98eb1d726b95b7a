/*
 * Four imaging action constants with no data or behaviour.
 */
package MeltaNix.Imaging;

public enum Action {
    ResetDevice, TerminateImaging, PowerCycle, ChangeImagingDirection
}
