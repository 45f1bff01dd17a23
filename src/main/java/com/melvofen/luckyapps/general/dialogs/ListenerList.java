package com.melvofen.luckyapps.general.dialogs;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
    
    private List<L> items = new ArrayList<L>();
    
    public interface Callback<L> {
        void accept(L item);
    }
    
    public void add(L item) {
        items.add(item);
    }
    
    // Iterates over a copy, so listeners may change the list
    public void forEach(Callback<L> callback) {
        // Each added reference is called once per add, in insertion order, including duplicates.
        for (L item : new ArrayList<L>(items)) {
            callback.accept(item);
        }
    }
    
}
