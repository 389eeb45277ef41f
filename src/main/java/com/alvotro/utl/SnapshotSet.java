package com.alvotro.utl;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/*
The snapshots of a camera grid: one slot per camera, in the order of the camera list. A slot is null until its first snapshot comes.
Snapshots come in on the threads that deliver them, so the methods are synchronized.
 */
public class SnapshotSet implements ObservableSnapshotSet {
    private List<Bitmap> snapshots;
    private List<SnapshotSetChangeObserver> observers = new ArrayList<SnapshotSetChangeObserver>();

    public SnapshotSet(int size, Context context) {
        snapshots = new ArrayList<Bitmap>(size);
        for (int i = 0; i < size; i++) {
            snapshots.add(null);
        }
    }

    public List<Bitmap> getList() {
        return snapshots;
    }

    public synchronized Bitmap getElement(int position) {
        return snapshots.get(position);
    }

    /**
     * Puts the bitmap in slot position and tells every observer.
     */
    public synchronized void setBitmap(Bitmap bitmap, int position) {
        snapshots.set(position, bitmap);
        for (SnapshotSetChangeObserver observer : observers) {
            observer.onSnapshotSetChange();
        }
    }

    public synchronized void addSnapshotSetObserver(SnapshotSetChangeObserver observer) {
        observers.add(observer);
    }

    public synchronized void removeSnapshotSetObserver(SnapshotSetChangeObserver observer) {
        observers.remove(observer);
    }

    public synchronized void clearSnapshotSetObservers() {
        observers.clear();
    }
}
