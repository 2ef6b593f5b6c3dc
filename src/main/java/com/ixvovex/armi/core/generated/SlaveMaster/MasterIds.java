/*
 * Holds the method table for the master interface. Each MethodInfo pairs a numeric id and a name
 * with dispatch code that casts the skeleton to MasterSkeleton and calls its matching Invoke
 * handler. Nested per-method classes hold the argument name lists used to bracket packet scopes,
 * and each argument's integer id within them. Methods stores every entry at the index equal to its
 * id. getMethodInfo(String) builds a name map from that same array the first time it is called.
 */
package com.ixvovex.armi.core.generated.SlaveMaster;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

import java.util.HashMap;
import java.util.Map;

/**
 * This is generated code. Please do not modify
 */
public final class MasterIds {
    public final static class Method {
        public final static class Info {
            /**
             * Every notify in this table is empty, since all four master methods expect a reply,
             * so a one-way delivery of any of them does nothing.
             */
            public final static MethodInfo heartbeat = new MethodInfo(0, "heartbeat") {
                @Override
                public void notify(ISkeletonObject skel, IPacketExtractor pe) {
                }

                // invoke casts skel to MasterSkeleton, so a skeleton of another type throws
                // ClassCastException.
                @Override
                public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
                    ((MasterSkeleton)skel).heartbeatInvoke(pe, pi);
                }
            };

            public final static MethodInfo getVersion = new MethodInfo(1, "getVersion") {
                @Override
                public void notify(ISkeletonObject skel, IPacketExtractor pe) {
                }

                @Override
                public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
                    ((MasterSkeleton)skel).getVersionInvoke(pe, pi);
                }
            };

            /**
             * Ids 0 and 1 match SlaveIds, so heartbeat and getVersion keep the same ids on both
             * interfaces.
             */
            public final static MethodInfo registerSlave = new MethodInfo(2, "registerSlave") {
                @Override
                public void notify(ISkeletonObject skel, IPacketExtractor pe) {
                }

                @Override
                public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
                    ((MasterSkeleton)skel).registerSlaveInvoke(pe, pi);
                }
            };

            public final static MethodInfo unregisterSlave = new MethodInfo(3, "unregisterSlave") {
                @Override
                public void notify(ISkeletonObject skel, IPacketExtractor pe) {
                }

                @Override
                public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
                    ((MasterSkeleton)skel).unregisterSlaveInvoke(pe, pi);
                }
            };

        }

        /**
         * heartbeat has no arguments, so the Names arrays are empty, yet the handlers still enter
         * and leave the scope.
         */
        public final static class heartbeat {
            public final static class InArg {
                public final static String[] Names = {};

                public final static class ID {
                }
            }

            public final static class OutArg {
                public final static String[] Names = {};

                public final static class ID {
                }
            }
        }

        public final static class getVersion {
            public final static class InArg {
                public final static String[] Names = {};

                public final static class ID {
                }
            }

            public final static class OutArg {
                public final static String[] Names = {
                    "returnValue"
                };

                public final static class ID {
                    public final static int returnValue = 0;
                }
            }
        }

        public final static class registerSlave {
            public final static class InArg {
                public final static String[] Names = {
                    "slave",
                    "slaveId"
                };

                /**
                 * Each ID equals its name's position in Names: slave is 0 and slaveId is 1, and
                 * MasterSkeleton reads them in that order.
                 */
                public final static class ID {
                    public final static int slave = 0;
                    public final static int slaveId = 1;
                }
            }

            public final static class OutArg {
                public final static String[] Names = {};

                public final static class ID {
                }
            }
        }

        public final static class unregisterSlave {
            public final static class InArg {
                public final static String[] Names = {
                    "slaveId"
                };

                public final static class ID {
                    /**
                     * slaveId is 0 here but 1 in registerSlave, because ids count within each
                     * method's own list.
                     */
                    public final static int slaveId = 0;
                }
            }

            public final static class OutArg {
                public final static String[] Names = {};

                public final static class ID {
                }
            }
        }

    }

    /**
     * Order must follow ids 0 to 3. MasterSkeleton.getMethodInfo(int) indexes this array directly,
     * so an entry out of place sends calls to the wrong handler.
     */
    public final static MethodInfo[] Methods = {
        Method.Info.heartbeat,
        Method.Info.getVersion,
        Method.Info.registerSlave,
        Method.Info.unregisterSlave
};

    /**
     * Stays null until the first lookup by name.
     */
    private static Map<String, MethodInfo> mapName2MethodInfo = null;
    /**
     * synchronized lets the one-time map build and every lookup run one thread at a time. An
     * unknown name returns null. For example, registerSlave maps to the entry with id 2.
     */
    public final static synchronized MethodInfo getMethodInfo(String methodName) {
        if (MasterIds.mapName2MethodInfo == null) {
            MasterIds.mapName2MethodInfo = new HashMap<String, MethodInfo>();
            for (int i=0; i<MasterIds.Methods.length; i++) {
                MethodInfo m = MasterIds.Methods[i];
                MasterIds.mapName2MethodInfo.put(m.getName(), m);
            }
        }
        return MasterIds.mapName2MethodInfo.get(methodName);
    }
}
