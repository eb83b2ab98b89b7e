package msh.app.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * The values each requirement type matched while a message's rules were checked, such as the
 * recipient addresses a MessageRecipientReq matched; the autoreply is sent from them.
 */
@Getter
public class MultiRecipientsMapDesc {
    private final Map<Class<?>, List<String>> collection = new LinkedHashMap<>();

    public void put(Class<?> req, String value) {
        collection.computeIfAbsent(req, k -> new ArrayList<>()).add(value);
    }
}
