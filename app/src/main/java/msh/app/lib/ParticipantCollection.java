/*
 * Mutable list of participants; the copy constructor copies the given elements in iteration order.
 */
package msh.app.lib;

import java.util.ArrayList;
import java.util.Collection;

public class ParticipantCollection extends ArrayList<Participant> {

    public ParticipantCollection() {
    }

    public ParticipantCollection(Collection<Participant> participants) {
        super(participants);
    }
}
