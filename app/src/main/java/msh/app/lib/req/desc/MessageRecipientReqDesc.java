package msh.app.lib.req.desc;

import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.ParticipantType;
import msh.lib.base.SearchPatternType;

/**
 * A recipient condition: the recipients in the given fields are matched by email pattern list
 * (';'-separated), directory user, directory group or domain; any or all of them must match.
 */
@Value
@Builder
public class MessageRecipientReqDesc implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum MatchByType {
		EMAIL,
		USER,
		GROUP,
		DOMAIN
	}

	MatchByType matchByType;
	List<ParticipantType> participantTypes;
	AnyOrAllType anyOrAllType;
	SearchPatternType searchPatternType;
	String emailAddress;
	UserMatch userMatch;
	GroupMatch groupMatch;
	DomainMatch domainMatch;
}
