package com.alvotro.utl;

/*
Defines <b>SnapshotSetChangeObserver</b> interface: told by a SnapshotSet each time one of its snapshots changes
 */
public interface SnapshotSetChangeObserver {
    void onSnapshotSetChange();
}
