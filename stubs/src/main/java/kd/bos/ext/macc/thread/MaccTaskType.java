// Stand-in for the sibling module's kd.bos.ext.macc.thread.MaccTaskType (kinds of background tasks).
package kd.bos.ext.macc.thread;

public enum MaccTaskType {
    SCA_CALCHECK
}
