/*
 * Gives each of eight ticket fields a fixed integer index and a matching name string.
 */
package com.ixvovex.armi.core.generated.Strucutures;

public final class PROTicketIds
{

    public static final class Field
    {
    public static final class ID
        {
        public static final int user = 0;
        public static final int groups = 1;
        public static final int authenticator = 2;
        public static final int sequenceNumber = 3;
        public static final int creation = 4;
        public static final int ticketHash = 5;
        public static final int useTime = 6;
        public static final int useHash = 7;
        }

    /**
     * Order matches the ID values, so Names[ID.useHash], index 7, is "useHash"; change both
     * together.
     */
    public static final String[] Names = { "user", "groups", "authenticator", "sequenceNumber", "creation", "ticketHash", "useTime", "useHash" };

    }

}
