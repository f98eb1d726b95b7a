/*
 * Keeps a one-to-one map between local and remote class names for translation in both directions.
 * Unmapped names pass through unchanged.
 */
package Communication;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;

/**
 * Соответствие имен классов юнита и клиента для передачи по сети
 */
public final class CommunicationClassMapping {
    private static final BiMap<String, String> __LocalToRemote = Maps.synchronizedBiMap(HashBiMap.create());

    private CommunicationClassMapping() {
    }

    /**
     * @throws CommunicationException имя уже сопоставлено с другим
     */
    public static void Map(String local, String remote) throws CommunicationException {
        // Locks the synchronized bimap itself, so the conflict check and put happen as one step.
        synchronized (__LocalToRemote) {
            String known = __LocalToRemote.get(local);
            // A known local name must map to the same remote name; a new local name needs an
            // unused remote name. After A -> X, B -> X throws, while A -> X again passes.
            if (known != null ? !known.equals(remote) : __LocalToRemote.containsValue(remote))
                throw new CommunicationException("Class mapping conflict: " + local + " -> " + remote);
            __LocalToRemote.put(local, remote);
        }
    }

    public static String ToRemote(String local) {
        return __LocalToRemote.getOrDefault(local, local);
    }

    public static String ToLocal(String remote) {
        return __LocalToRemote.inverse().getOrDefault(remote, remote);
    }
}
