// Stand-in for the host platform's entry grid (kd.bos): the rows the user ticked.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private final int[] selectRows;

    public EntryGrid(String key, int[] selectRows) {
        super(key);
        this.selectRows = selectRows;
    }

    public int[] getSelectRows() {
        return selectRows;
    }
}
