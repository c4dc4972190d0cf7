/*
 * Holds a user id and a character id, and turns them into a map under lowercase keys.
 */
package com.callalin.nexonanalyticssdk;

import java.util.HashMap;
import java.util.Map;

public class NxUserInfo {
    public String userId = null;
    public String characterId = null;

    /**
     * Only the non-empty fields are added.
     */
    public Map<String, Object> info() {
        Map<String, Object> result = new HashMap<>();

        // For example, userId "u1" with an empty characterId gives {userid=u1}; both empty give an
        // empty map.
        if(userId != null && !userId.isEmpty())
            result.put("userid", userId);

        if(characterId != null && !characterId.isEmpty())
            result.put("characterid", characterId);

        return result;
    }
}
