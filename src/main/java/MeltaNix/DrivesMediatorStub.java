package MeltaNix;

/**
 * Класс для тестирования. Эмулирует взаимодействие с драйвами!!!
 * @see DrivesMediator предок
 */
public class DrivesMediatorStub extends DrivesMediator {

	/**
	 * Always passes true to the DrivesMediator constructor and takes no arguments.
	 */
	public DrivesMediatorStub() {
		super(true);
	}
}
