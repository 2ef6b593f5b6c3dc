/*
 * Gives three user fields fixed integer indices and matching name strings.
 */
package com.ixvovex.armi.core.generated.Strucutures;

public final class PROUserIds
{

    public static final class Field
    {
    public static final class ID
        {
        public static final int entity = 0;
        public static final int environment = 1;
        public static final int username = 2;
        }

    /**
     * Indexed by ID values, e.g. Names[ID.username] at index 2 is "username".
     */
    public static final String[] Names = { "entity", "environment", "username" };

    }

}
