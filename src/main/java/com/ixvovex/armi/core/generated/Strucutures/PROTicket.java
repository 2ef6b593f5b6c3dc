/*
 * Record bundling a user, group ids, and ticket strings and timestamps, serialised field by field
 * under the PROTicketIds field-name scope. extractSelf and insertSelf use indices 0 to 7 in the
 * same order, so a change to one must be made to the other. toString produces a readable dump with
 * strings quoted.
 */
package com.ixvovex.armi.core.generated.Strucutures;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class PROTicket implements IRecord
{

    /**
     * Serialised as a nested record at index 0, inside its own PROUserIds scope.
     */
    public PROUser user = new PROUser();

    /**
     * Defaults to an empty array, so a fresh ticket serialises an empty sequence.
     */
    public  int[] groups = new int[0];

    public String authenticator = new String();

    public int sequenceNumber = 0;

    public long creation = 0L;

    public String ticketHash = new String();

    public long useTime = 0L;

    public String useHash = new String();

    /**
     * Replaces every field, including the user object, with values read from the packet; the scope
     * must be left after the last field.
     */
    public void extractSelf(IPacketExtractor pe )
    {
        pe.enterScope(getFieldNameScope());

        user = pe.extractRecord(0, null, PROUser.class);
        groups = pe.extractIntSequence(1, null);
        authenticator = pe.extractString(2, null);
        sequenceNumber = pe.extractInt(3, null);
        creation =  pe.extractLong(4, null);
        ticketHash = pe.extractString(5, null);
        useTime =  pe.extractLong(6, null);
        useHash = pe.extractString(7, null);

        pe.leaveScope();

    }

    /**
     * Order and indices must mirror extractSelf exactly.
     */
    public void insertSelf(IPacketInserter pi )
    {
        pi.enterScope(getFieldNameScope());

        pi.insertRecord(0, user);
        pi.insertIntSequence(1, groups);
        pi.insertString(2, authenticator);
        pi.insertInt(3, sequenceNumber);
        pi.insertLong(4, creation);
        pi.insertString(5, ticketHash);
        pi.insertLong(6, useTime);
        pi.insertString(7, useHash);

        pi.leaveScope();

    }

    public String[] getFieldNameScope()
    {
        return PROTicketIds.Field.Names;
    }

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// The header ends with a newline, so output spans two lines.
		sb.append("PROTicket(\n");
		sb.append(" user = ");sb.append(user!=null?user.toString():"null");
		sb.append(", ");
		sb.append(" groups = ");
		if (groups == null)
			sb.append("null");
		else
		{
			sb.append("[");
			for (int i=0; i<groups.length; i++)
			{
				// Each int is boxed before toString; groups {3, 7} renders as [3, 7].
				Object listElem = groups[i];			
				sb.append(listElem!=null?listElem.toString():"null");
				if (i<groups.length-1)
					sb.append(", ");
				
			}
			sb.append("]");
		}
		sb.append(", ");
		// A null string appends as the text null between the quotes.
		sb.append(" authenticator = ");sb.append("\"");sb.append(authenticator);sb.append("\"");
		sb.append(", ");
		sb.append(" sequenceNumber = ");sb.append(sequenceNumber);
		sb.append(", ");
		sb.append(" creation = ");sb.append(creation);
		sb.append(", ");
		sb.append(" ticketHash = ");sb.append("\"");sb.append(ticketHash);sb.append("\"");
		sb.append(", ");
		sb.append(" useTime = ");sb.append(useTime);
		sb.append(", ");
		sb.append(" useHash = ");sb.append("\"");sb.append(useHash);sb.append("\"");
		sb.append(")");
		return sb.toString();
   }
}
