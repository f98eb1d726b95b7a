package Communication;

/**
 * Маршрутизатор для команд, которых нет в ядре юнита
 */
public interface IOtherCommandPacketRouter {
    /**
     * @return ответ клиенту или null, если ответа нет
     */
    CommandPacket Route(CommandPacket packet) throws Exception;
}
