package com.alvotro.utl;

/*
Defines <b>ObservableSnapshotSet</b> interface. This interface defines contract to establish links between SnapshotSet and their observers
 */
public interface ObservableSnapshotSet {
    /**
     * Links an observer to the snapshot set; clear drops every link at once.
     */
    void addSnapshotSetObserver(SnapshotSetChangeObserver observer);
    void removeSnapshotSetObserver(SnapshotSetChangeObserver observer);
    void clearSnapshotSetObservers();
}
