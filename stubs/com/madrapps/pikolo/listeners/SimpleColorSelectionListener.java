// Stand-in for pikolo's SimpleColorSelectionListener (com.madrapps:pikolo, not served): told each
// colour that the user picks on an HSLColorPicker.
package com.madrapps.pikolo.listeners;

public class SimpleColorSelectionListener {
    public void onColorSelected(int color) {
    }
}
