// Stand-in for the maker's download manager library (se.pelrabex.dlmgr), which cannot be had here.
package se.pelrabex.dlmgr;

public interface CompletedListener {

    void completed(CompletedEvent event);
}
