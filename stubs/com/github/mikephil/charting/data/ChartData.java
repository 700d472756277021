// Stand-in for MPAndroidChart's ChartData (not served): the data sets that a chart shows.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<T> dataSets;

    protected ChartData(List<T> dataSets) {
        this.dataSets = dataSets;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public T getDataSetByIndex(int index) {
        // Bad index throws; MPAndroidChart returns null.
        return dataSets.get(index);
    }
}
