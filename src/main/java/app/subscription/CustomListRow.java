package app.subscription;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

public class CustomListRow extends ListRow {

    /**
     * Constructs a ListRow with the given HeaderItem and ObjectAdapter. The
     * ObjectAdapter describes the items in the row and how to create
     * ViewHolders as well as bind data.
     *
     * @param header   The HeaderItem for this row.
     * @param adapter  The ObjectAdapter for this row.
     * @param rowData  The section data for this row.
     */
    public CustomListRow(HeaderItem header, ObjectAdapter adapter, SectionData rowData) {
        super(header, adapter);
        this.setRowData(rowData);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initialisers.
     */
    public void setRowData(SectionData rowData) {

    }
 }
