/*
 * Holds the method table for the slave interface. It pairs each method's id and name with dispatch
 * code that casts the skeleton to SlaveSkeleton, and keeps each method's argument names and ids.
 * heartbeat and getVersion expect a reply and dispatch through invoke. terminate is one-way and
 * dispatches through notify. Methods stores each entry at the index of its id, and
 * getMethodInfo(String) builds a name map from it the first time it is called.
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
public final class SlaveIds {
    public final static class Method {
        public final static class Info {
            /**
             * For heartbeat and getVersion, notify is empty, so one-way delivery of either does
             * nothing.
             */
            public final static MethodInfo heartbeat = new MethodInfo(0, "heartbeat") {
                @Override
                public void notify(ISkeletonObject skel, IPacketExtractor pe) {
                }

                // invoke casts skel to SlaveSkeleton, so a skeleton of another type throws
                // ClassCastException.
                @Override
                public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
                    ((SlaveSkeleton)skel).heartbeatInvoke(pe, pi);
                }
            };

            public final static MethodInfo getVersion = new MethodInfo(1, "getVersion") {
                @Override
                public void notify(ISkeletonObject skel, IPacketExtractor pe) {
                }

                @Override
                public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
                    ((SlaveSkeleton)skel).getVersionInvoke(pe, pi);
                }
            };

            /**
             * Reversed from the other entries: notify calls terminateNotify, and invoke is empty,
             * so a terminate call that expects a reply runs nothing and writes nothing to the
             * inserter.
             */
            public final static MethodInfo terminate = new MethodInfo(2, "terminate") {
                @Override
                public void notify(ISkeletonObject skel, IPacketExtractor pe) {
                    ((SlaveSkeleton)skel).terminateNotify(pe);
                }

                @Override
                public void invoke(ISkeletonObject skel, IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
                }
            };

        }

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

            /**
             * getVersion is the only method here with a result, a single string at id 0.
             */
            public final static class OutArg {
                public final static String[] Names = {
                    "returnValue"
                };

                public final static class ID {
                    public final static int returnValue = 0;
                }
            }
        }

        /**
         * terminate has no arguments, so its in and out name lists are both empty.
         */
        public final static class terminate {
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

    }

    /**
     * The order here must match ids 0 to 2, because lookups by id index this array directly.
     */
    public final static MethodInfo[] Methods = {
        Method.Info.heartbeat,
        Method.Info.getVersion,
        Method.Info.terminate
};

    /**
     * Null until the first name lookup fills it from Methods.
     */
    private static Map<String, MethodInfo> mapName2MethodInfo = null;
    /**
     * synchronized keeps the one-time build and every lookup to one thread at a time. An unknown
     * name returns null. For example, terminate returns the entry with id 2.
     */
    public final static synchronized MethodInfo getMethodInfo(String methodName) {
        if (SlaveIds.mapName2MethodInfo == null) {
            SlaveIds.mapName2MethodInfo = new HashMap<String, MethodInfo>();
            for (int i=0; i<SlaveIds.Methods.length; i++) {
                MethodInfo m = SlaveIds.Methods[i];
                SlaveIds.mapName2MethodInfo.put(m.getName(), m);
            }
        }
        return SlaveIds.mapName2MethodInfo.get(methodName);
    }
}
