/*
 * Holds the name table and numeric id for one field, Dispatch, with id 0.
 */
package com.ixvovex.armi.core;

final class DispatchIds {
    final static class Field {
        final static String[] Names = {"Dispatch"};
        final static class ID {
            final static int Dispatch = 0x000;
        }
    }

}
