/*
 * Record of an entity number, environment and username, read and written at indices 0, 1 and 2
 * under the PROUserIds field-name scope; PROTicket carries one as its user field.
 */
package com.ixvovex.armi.core.generated.Strucutures;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class PROUser implements IRecord
{

    public int entity = 0;

    public String environment = new String();

    public String username = new String();

    /**
     * Overwrites all three fields; the order must stay in step with insertSelf.
     */
    public void extractSelf(IPacketExtractor pe )
    {
        pe.enterScope(getFieldNameScope());

        entity = pe.extractInt(0, null);
        environment = pe.extractString(1, null);
        username = pe.extractString(2, null);

        pe.leaveScope();

    }

    public void insertSelf(IPacketInserter pi )
    {
        pi.enterScope(getFieldNameScope());

        pi.insertInt(0, entity);
        pi.insertString(1, environment);
        pi.insertString(2, username);

        pi.leaveScope();

    }

    public String[] getFieldNameScope()
    {
        return PROUserIds.Field.Names;
    }

	public String toString()
	{
		// For example, entity 5 and username "ann" appear as entity = 5 and username = "ann",
		// strings in quotes.
		StringBuilder sb = new StringBuilder();
		sb.append("PROUser(\n");
		sb.append(" entity = ");sb.append(entity);
		sb.append(", ");
		sb.append(" environment = ");sb.append("\"");sb.append(environment);sb.append("\"");
		sb.append(", ");
		sb.append(" username = ");sb.append("\"");sb.append(username);sb.append("\"");
		sb.append(")");
		return sb.toString();
   }
}
